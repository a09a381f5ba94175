/*
 * Moves a file into numbered backup slots, taking slot names and the slot limit from a
 * BackupStrategy2. A positive limit shifts existing backups up by one, dropping the highest, and
 * renames the file into slot 1; zero means unlimited and renames the file into the first unused
 * slot; a negative limit makes rotate do nothing. checkBackupIndex rejects a negative limit or
 * Integer.MAX_VALUE with IllegalArgumentException.
 */
package backup;

import java.io.File;

import com.elvishew.xlog.printer.file.backup.BackupStrategy2;

/**
 * 文件旋转工具
 */
public class FileRotator {

    /**
     * 文件旋转方法
     * @param file 备份文件
     * @param policy 备份策略
     */
    public static void rotate(File file, BackupStrategy2 policy) {
        String name = file.getName();
        // getParent is null for a bare file name, and File(null, child) then resolves the child on
        // its own, relative to the working directory.
        String parent = file.getParent();
        // 最大备份编号
        int max = policy.getMaxBackupIndex();
        // Example with max 3: the name for index 3 is deleted, 2 is renamed to 3, 1 to 2, then the
        // file becomes 1. With FileBackupPolicy every index maps to name.bak and max is 1, so the
        // loop is skipped and name.bak is replaced by the file.
        if (max > 0) {
            // 备份数量有上限
            // 创建编号为最大备份编号的备份文件对象
            File f = new File(parent, policy.getBackupFileName(name, max));
            // 如果该备份文件存在
            if (f.exists()) {
                // 删除备份文件
                f.delete();
            }
            // 按照备份编号从大到小，将已有的备份文件的序号+1
            for (int i = max - 1; i > 0; i--) {
                // 创建含有现有备份文件后缀的备份文件对象
                f = new File(parent, policy.getBackupFileName(name, i));
                // 如果该备份文件存在
                if (f.exists()) {
                    // 将创建的备份文件对象重命名为后缀为i+1的文件。
                    f.renameTo(new File(parent, policy.getBackupFileName(name, i + 1)));
                }
            }
            // 最后将源文件重命名为编号1的备份文件
            file.renameTo(new File(parent, policy.getBackupFileName(name, 1)));
        } else if (max == 0) {
            // 备份数量无上限
            // 从1开始，循环寻找不存在的文件对象，用成员文件重命名非存在的文件
            for (int i = 1; i < Integer.MAX_VALUE; i++) {
                // 寻找不存在的文件对象
                File f = new File(parent, policy.getBackupFileName(name, i));
                // 通过创建文件对象，结合是否存在来判断
                if (!f.exists()) {
                    // 不存在的文件，将成员文件用f重命名
                    file.renameTo(f);
                    break;
                }
            }
        }
    }

    /**
     * 检查备份策略的最大文件备份编号的合法性
     * @param policy 备份策略
     */
    public static void checkBackupIndex(BackupStrategy2 policy) {
        // 最大文件备份编号
        int max = policy.getMaxBackupIndex();
        // 判断是否为负数
        if (max < 0) {
            // 错误，抛出异常
            throw new IllegalArgumentException("Max backup index should not be less than 0");
        }
        // 判断备份编号的范围是否超过最大范围
        if (max == Integer.MAX_VALUE) {
            // 错误，抛出异常
            throw new IllegalArgumentException("Max backup index too big: " + max);
        }
    }
}
