package backup;

import java.io.File;

import com.elvishew.xlog.printer.file.backup.BackupStrategy;
import com.elvishew.xlog.printer.file.backup.BackupStrategy2;

/**
 * 文件备份处理策略
 */
public class FileBackupPolicy implements BackupStrategy2 {

    // 被包装的备份策略
    public BackupStrategy filter;

    /**
     * 文件备份处理策略构造函数
     * @param filter 被包装的备份策略
     */
    public FileBackupPolicy(BackupStrategy filter) {
        // The wrapped strategy decides only whether to back up; naming and the index limit are
        // fixed by this class.
        this.filter = filter;
    }

    /**
     * 判断是否需要备份
     * @param file 备份文件
     * @return 布尔值，true表示需要备份，false不需要备份
     */
    @Override
    public boolean shouldBackup(File file) {
        // 由被包装的策略判断决定
        return filter.shouldBackup(file);
    }

    /**
     * 根据文件名获得备份文件名
     * @param fileName 源文件名
     * @param index 备份编号
     * @return  结果备份文件名
     */
    @Override
    public String getBackupFileName(String fileName, int index) {
        // 备份文件名后缀为.bak
        return fileName + ".bak";
    }

    /**
     * 文件最大备份索引
     * @return 整形的最大备份索引
     */
    @Override
    public int getMaxBackupIndex() {
        // 最大备份索引为1
        return 1;
    }
}
