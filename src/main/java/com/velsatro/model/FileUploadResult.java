/*
 * Public-field upload result: the file, a list of RpaTemplate and an isMarket flag.
 */
package com.velsatro.model;

import java.io.File;
import java.util.List;

public class FileUploadResult {
    public File file;
    public List<RpaTemplate> result;
    public boolean isMarket;
}
