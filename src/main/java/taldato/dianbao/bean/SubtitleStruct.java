/*
 * Bundles the pieces of a subtitle reply: identifying strings for the movie and any upload, type
 * and language lists, and sentence and word lists held through the inner MediaSentence and
 * MediaWord classes. All fields are public with no initialisers, so each list is null, not empty,
 * until a caller assigns one. MediaSentence and MediaWord are non-static inner classes, so each
 * instance carries a reference to an enclosing SubtitleStruct and must be created through one, as
 * in outer.new MediaSentence().
 */
package taldato.dianbao.bean;

import java.util.ArrayList;

public class SubtitleStruct {
    /**
     * movieList is a single String, not a list, despite sitting beside the ArrayList fields; any
     * parsing of it falls to the caller.
     */
    public String movieList;
    /**
     * 电影文件路径
     */
    public String movieFile;

    /**
     * 电影id号
     */
    public String movieId;

    /**
     * 电影类型
     */
    public String movieType;
    /**
     * 上传图片路径
     */
    public String uploadedFilePath;
    /**
     * 上传文件名称
     */
    public String uploadFileName;
    /**
     * 上传文件类型
     */
    public String uploadContentType;
    /**
     * 返回信息
     */
    public String returnInfo;

    /**
     * folder请求返回状态
     */
    public String responce;
    /**
     * 电影类型列表
     */
    public ArrayList<String> movieTypeList;
    /**
     * 电影语种列表
     */
    public ArrayList<String> movieLanguageList;
    /**
     * 媒体句子列表
     */
    public ArrayList<MediaSentence> mediaSentenceList;

    /**
     * movie is another plain String with no structure defined here, separate from movieFile and
     * movieId.
     */
    public String movie;
    /**
     * 媒体单词列表
     */
    public ArrayList<MediaWord> mediaWordList;

    /**
     * 剪辑词组词
     */
    public String wordClipList;

    /**
     * 错误信息
     */
    public String errorInfo;

    /**
     * Only mediaSentenceList and errorInfo appear in the output; the other fields, mediaWordList
     * included, never show up in logs of this object.
     */
    @Override
    public String toString() {
        return "SubtitleStruct{" +
                "mediaSentenceList=" + mediaSentenceList +
                ", errorInfo='" + errorInfo + '\'' +
                '}';
    }

    /**
     * 句子内容类
     */
    public class MediaSentence {

        /**
         * 句子id
         */
        public int id;

        /**
         * 输入时间
         */
        public String inputTime;
        /**
         * 输入用户
         */
        public String inputUser;
        /**
         * 库占比值
         */
        public String libraryPercent;
        /**
         * 喜欢次数
         */
        public String likeTimes;
        /**
         * 字幕id
         */
        public String movieId;
        /**
         * 电影名
         */
        public String movieName;
        /**
         * 电影类型
         */
        public String movieType;
        /**
         * 注释
         */
        public String note;
        /**
         * 词组数量
         */
        public String phrasesNum;
        /**
         * 句子在字幕序号
         */
        public int sentenceIdx;
        /**
         * 状态
         */
        public String status;
        /**
         * 字幕内容
         */
        public String subtitle;
        /**
         * 中文字幕内容
         */
        public String subtitleChi;
        /**
         * 开始时间
         */
        public String timeStart;
        /**
         * 开始时间毫秒
         */
        public int timeStartMS;
        /**
         * 结束时间
         */
        public String timeEnd;
        /**
         * 结束时间毫秒
         */
        public int timeEndMS;
        /**
         * 时间范围
         */
        public String timeInterval;
        /**
         * 不喜欢次数
         */
        public String unlikeTimes;
        /**
         * 单词数量
         */
        public int wordsNum;

        /**
         * Times come in two forms, text (timeStart, timeEnd) and integer milliseconds
         * (timeStartMS, timeEndMS); nothing here keeps them in step, so code that edits one should
         * update the other. A duration is timeEndMS - timeStartMS, for example 65500 - 62000 =
         * 3500 ms.
         */
        @Override
        public String toString() {
            // Counts are mixed types: wordsNum and sentenceIdx are ints and print bare, while
            // likeTimes, unlikeTimes and phrasesNum are Strings and print quoted.
            return "MediaSentence{" +
                    "id=" + id +
                    ", inputTime='" + inputTime + '\'' +
                    ", inputUser='" + inputUser + '\'' +
                    ", libraryPercent='" + libraryPercent + '\'' +
                    ", likeTimes='" + likeTimes + '\'' +
                    ", movieId='" + movieId + '\'' +
                    ", movieName='" + movieName + '\'' +
                    ", movieType='" + movieType + '\'' +
                    ", note='" + note + '\'' +
                    ", phrasesNum='" + phrasesNum + '\'' +
                    ", sentenceIdx=" + sentenceIdx +
                    ", status='" + status + '\'' +
                    ", subtitle='" + subtitle + '\'' +
                    ", subtitleChi='" + subtitleChi + '\'' +
                    ", timeEnd='" + timeEnd + '\'' +
                    ", timeEndMS=" + timeEndMS +
                    ", timeInterval='" + timeInterval + '\'' +
                    ", timeStart='" + timeStart + '\'' +
                    ", timeStartMS=" + timeStartMS +
                    ", unlikeTimes='" + unlikeTimes + '\'' +
                    ", wordsNum=" + wordsNum +
                    '}';
        }
    }

    /**
     * 单词内容
     */
    public class MediaWord {
        /**
         * 句子序号
         */

        public int firstSentenceIdx;
        /**
         * 句中词序号
         */
        public int wordIdx;

        /**
         * 在字幕中出现次数
         */
        public int frequency;
        /**
         * 数据库中id
         */
        public String id;
        /**
         * 词库
         */
        public String library;
        /**
         * 字幕id
         */
        public String movieId;
        /**
         * 首次所在的词库
         */
        public String firstLibrary;
        /**
         * 单词
         */
        public String word;

        /**
         * Here firstSentenceIdx is an int and id a String, the reverse of MovieWordLearnStruct,
         * where id is an int and firstSentenceIdx a String; copying between the two needs
         * conversion, such as Integer.toString(firstSentenceIdx).
         */
        @Override
        public String toString() {
            return "MediaWord{" +
                    "firstSentenceIdx=" + firstSentenceIdx +
                    ", frequency=" + frequency +
                    ", id='" + id + '\'' +
                    ", library='" + library + '\'' +
                    ", movieId='" + movieId + '\'' +
                    ", firstLibrary='" + firstLibrary + '\'' +
                    ", word='" + word + '\'' +
                    ", wordIdx=" + wordIdx +
                    '}';
        }
    }

}
