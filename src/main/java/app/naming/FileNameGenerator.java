package app.naming;

import com.elvishew.xlog.printer.file.naming.DateFileNameGenerator;

/**
 * Names each log file by its day, yyyy-MM-dd, which app.log.LogManager reads back when it zips a
 * range of days.
 */
public class FileNameGenerator extends DateFileNameGenerator {
}
