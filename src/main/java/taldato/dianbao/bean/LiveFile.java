package taldato.dianbao.bean;

/**
 * A file of a live class (live/queryLiveFiles) or a whiteboard page (live/queryLiveFilePics).
 */
public class LiveFile {
    private String fileName;
    private String filePath;
    private String fileDesc;
    /** ppt, doc or pdf */
    private String fileType;

    public String getFileName() {
        return fileName;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getFileDesc() {
        return fileDesc;
    }

    public String getFileType() {
        return fileType;
    }
}
