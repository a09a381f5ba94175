package app.printer;

import com.elvishew.xlog.printer.Printer;
import com.elvishew.xlog.printer.file.backup.BackupStrategy;

import app.cleanup.FileSelector;
import app.format.LineFormatter;
import app.naming.FileNameGenerator;

/**
 * Builds xlog's file printer from the app's naming, backup, cleanup and line formats.
 */
public class FilePrinter {

    public static class Builder {
        private final com.elvishew.xlog.printer.file.FilePrinter.Builder builder;

        public Builder(String folderPath) {
            builder = new com.elvishew.xlog.printer.file.FilePrinter.Builder(folderPath);
        }

        public Builder fileNameGenerator(FileNameGenerator generator) {
            builder.fileNameGenerator(generator);
            return this;
        }

        public Builder backupStrategy(BackupStrategy strategy) {
            builder.backupStrategy(strategy);
            return this;
        }

        /** Files the filter accepts are deleted. */
        public Builder cleanupFilter(FileSelector filter) {
            builder.cleanStrategy(filter::accept);
            return this;
        }

        public Builder formatter(LineFormatter formatter) {
            builder.flattener(formatter);
            return this;
        }

        public Printer build() {
            return builder.build();
        }
    }
}
