package taldato.dianbao.bean;

/**
 * 长视频列表中的一部电影
 */
public class FilmStructure {
    public String id;
    /** 英文名 (封面文件名) */
    public String name;
    /** 中文名 */
    public String title;
    public String partTitle;
    /** 时长 (秒) */
    public int length;
    public int wordsNum;
    public int sentenceNum;
}
