/*
 * Records one learned word for a user in public fields that callers read or assign directly. The
 * only constructor fills id, userName, word, firstLibrary, status and learnDateTime; movieId,
 * MovieName, firstSentenceIdx and library stay null and wordIdx and frequency stay 0 until a
 * caller sets them.
 */
package taldato.dianbao.bean;

import java.util.Date;

public class MovieWordLearnStruct {
    /**
     * 保存的句子在服务器的id
     */
    public int id;
    /**
     * 用户名
     */
    public String userName;

    /**
     * 字幕id
     */
    public String movieId;

    /**
     * 电影名
     */
    public String MovieName;

    /**
     * 单词内容
     */
    public String word;

    /**
     * 在字幕第一次出现的句子id
     */
    public String firstSentenceIdx;

    /**
     * 第一所在的词库
     */
    public String firstLibrary;

    /**
     * 在字幕中所在词库（可选）
     */
    public String library;

    /**
     * 获得该词句子中的第几个词
     */
    public int wordIdx;

    /**
     * 在字幕中出现次数
     */
    public int frequency ;
    /**
     * 日志更新状态
     */
    public int status = 0 ;
    /**
     * 学习时间
     */
    public Date learnDateTime;

    /**
     * The field initializer status = 0 is always overwritten by the status argument here, so the
     * object holds whatever status the caller passes.
     */
    public MovieWordLearnStruct(int id,String userName,String word,String firstLibrary,int status,Date learnDateTime){
        this.id = id;
        this.userName = userName;
        this.word = word;
        this.firstLibrary = firstLibrary;
        this.status = status;
        this.learnDateTime = learnDateTime;
    }

    /**
     * learnDateTime is quoted and printed through Date.toString, so a null date shows as 'null'.
     */
    @Override
    public String toString() {
        return "MovieWordLearnStruct{" +
                "id=" + id +
                ", userName='" + userName + '\'' +
                ", movieId='" + movieId + '\'' +
                ", MovieName='" + MovieName + '\'' +
                ", word='" + word + '\'' +
                ", firstSentenceIdx='" + firstSentenceIdx + '\'' +
                ", firstLibrary='" + firstLibrary + '\'' +
                ", library='" + library + '\'' +
                ", wordIdx=" + wordIdx +
                ", frequency=" + frequency +
                ", status=" + status +
                ", learnDateTime='" + learnDateTime + '\'' +
                '}';
    }
}
