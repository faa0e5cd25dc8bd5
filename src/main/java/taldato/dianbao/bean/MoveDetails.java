/*
 * Mutable holder for one title's descriptive record: every getter returns its field as stored and
 * every setter overwrites it with no validation, conversion or defaulting, so nothing here
 * enforces ranges or non-null values. The numeric counters are boxed Integer rather than int, so
 * an absent value stays null instead of becoming 0, and callers that unbox them must check for
 * null first. toString lists every field in alphabetical order of field name, for logging.
 */
package taldato.dianbao.bean;

public class MoveDetails {
    /**
     * 保存返回的电影详细的内容
     */

    /**
     * id : 159WUHABKX
     * name : Friends.S02E01.720p.BluRay.DD5.1.x264-D-Z0N3
     * title : 老友记
     * type : tv_xinjiapo
     * path : daodu/tv_xinjiapo/
     * language : 英文
     * sentenceNum : null
     * wordsNum : null
     * note : 有些语速较快，作为经典美剧，很有寻道价值，从第一季开始寻道
     * libraryPercent:  60
     * difficulty : null
     * favoriteTimes : null
     * downloadTimes : null
     * watchedTimes : null
     * roleNum : null
     * topOrder : null
     * length : null
     * desc : 描述
     * director : 导演
     * actors : 演员
     * copyrightOwner : 版权所有者
     * publishTime : 发行时间
     * movieTypes : 电影类型
     * partTitle : 字幕名
     */

    private String id;
    /**
     * name and title are separate strings; nothing here derives one from the other, so each must
     * be set on its own.
     */
    private String name;
    private String title;
    private String type;
    /**
     * The sample path above ends with a slash, so a caller joining it with a file name should not
     * add another; nothing here normalises the separator.
     */
    private String path;
    private String language;
    /**
     * Boxed on purpose: the sample record lists sentenceNum as null, and an Integer field keeps
     * that null, whereas int x = getSentenceNum() on such a record throws NullPointerException
     * during unboxing.
     */
    private Integer sentenceNum;
    private Integer wordsNum;
    private String note;
    /**
     * Held as text: the sample shows 60, which arrives here as the string "60"; comparing or
     * averaging it needs Integer.parseInt, which throws NumberFormatException on null or non-digit
     * text.
     */
    private String libraryPercent;
    private Integer difficulty;
    private Integer favoriteTimes;
    private Integer downloadTimes;
    private Integer watchedTimes;
    private Integer roleNum;
    private Integer topOrder;
    /**
     * length, like the other Integer counters, carries no unit or range check here, so any value
     * the setter receives, negative included, is kept as is.
     */
    private Integer length;
    private String desc;
    private String director;
    private String actors;
    private String copyrightOwner;
    /**
     * publishTime is a plain String with no date parsing, so its format is whatever the setter
     * received and sorting it compares text, not dates.
     */
    private String publishTime;
    /**
     * movieTypes is a single String, not a list, so splitting several types apart is left to the
     * caller.
     */
    private String movieTypes;
    private String partTitle;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    /**
     * May return null when the record has no sentence count; check before using it in arithmetic.
     */
    public Integer getSentenceNum() {
        return sentenceNum;
    }

    public void setSentenceNum(Integer sentenceNum) {
        this.sentenceNum = sentenceNum;
    }

    public Integer getWordsNum() {
        return wordsNum;
    }

    public void setWordsNum(Integer wordsNum) {
        this.wordsNum = wordsNum;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getLibraryPercent() {
        return libraryPercent;
    }

    /**
     * Accepts any string, including text that is not a number, and does not check a 0 to 100
     * range.
     */
    public void setLibraryPercent(String libraryPercent) {
        this.libraryPercent = libraryPercent;
    }

    public Integer getDifficulty() {
        return difficulty;
    }

    public void setDifficulty(Integer difficulty) {
        this.difficulty = difficulty;
    }

    public Integer getFavoriteTimes() {
        return favoriteTimes;
    }

    public void setFavoriteTimes(Integer favoriteTimes) {
        this.favoriteTimes = favoriteTimes;
    }

    public Integer getDownloadTimes() {
        return downloadTimes;
    }

    public void setDownloadTimes(Integer downloadTimes) {
        this.downloadTimes = downloadTimes;
    }

    public Integer getWatchedTimes() {
        return watchedTimes;
    }

    public void setWatchedTimes(Integer watchedTimes) {
        this.watchedTimes = watchedTimes;
    }

    public Integer getRoleNum() {
        return roleNum;
    }

    public void setRoleNum(Integer roleNum) {
        this.roleNum = roleNum;
    }

    public Integer getTopOrder() {
        return topOrder;
    }

    public void setTopOrder(Integer topOrder) {
        this.topOrder = topOrder;
    }

    public Integer getLength() {
        return length;
    }

    public void setLength(Integer length) {
        this.length = length;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getDirector() {
        return director;
    }

    public void setDirector(String director) {
        this.director = director;
    }

    public String getActors() {
        return actors;
    }

    public void setActors(String actors) {
        this.actors = actors;
    }

    public String getCopyrightOwner() {
        return copyrightOwner;
    }

    public void setCopyrightOwner(String copyrightOwner) {
        this.copyrightOwner = copyrightOwner;
    }

    public String getPublishTime() {
        return publishTime;
    }

    public void setPublishTime(String publishTime) {
        this.publishTime = publishTime;
    }

    public String getMovieTypes() {
        return movieTypes;
    }

    public void setMovieTypes(String movieTypes) {
        this.movieTypes = movieTypes;
    }

    public String getPartTitle() {
        return partTitle;
    }

    public void setPartTitle(String partTitle) {
        this.partTitle = partTitle;
    }

    /**
     * String fields are wrapped in single quotes and numeric ones are not, so a null Integer
     * prints as null while a null String prints as 'null'.
     */
    @Override
    public String toString() {
        return "MoveDetails{" +
                "actors='" + actors + '\'' +
                ", copyrightOwner='" + copyrightOwner + '\'' +
                ", desc='" + desc + '\'' +
                ", difficulty=" + difficulty +
                ", director='" + director + '\'' +
                ", downloadTimes=" + downloadTimes +
                ", favoriteTimes=" + favoriteTimes +
                ", id='" + id + '\'' +
                ", language='" + language + '\'' +
                ", length=" + length +
                ", libraryPercent='" + libraryPercent + '\'' +
                ", movieTypes='" + movieTypes + '\'' +
                ", name='" + name + '\'' +
                ", note='" + note + '\'' +
                ", partTitle='" + partTitle + '\'' +
                ", path='" + path + '\'' +
                ", publishTime='" + publishTime + '\'' +
                ", roleNum=" + roleNum +
                ", sentenceNum=" + sentenceNum +
                ", title='" + title + '\'' +
                ", topOrder=" + topOrder +
                ", type='" + type + '\'' +
                ", watchedTimes=" + watchedTimes +
                ", wordsNum=" + wordsNum +
                '}';
    }
}
