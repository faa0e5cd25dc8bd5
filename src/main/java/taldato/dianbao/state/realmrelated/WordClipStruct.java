/*
 * A read-only clip record with no setters; the movie name and title default to empty strings and
 * the sentence index to 0.
 */
package taldato.dianbao.state.realmrelated;

// 含有单词的电影片段: 电影名(用于资源地址), 电影标题, 句子序号
public class WordClipStruct {
    private String movieName = "";
    private String movieTitle = "";
    private int sentenceIdx = 0;

    public String getMovieName() {
        return movieName;
    }

    public String getMovieTitle() {
        return movieTitle;
    }

    public int getSentenceIdx() {
        return sentenceIdx;
    }
}
