/*
 * Holds the two addresses returned for one movie id, the subtitle URL and the cover image URL, as
 * plain strings without validation.
 */
package taldato.dianbao.bean;

/**
 * 用户发送电影id返回电影封面和字幕文件的url地址
 */
public class MovieUrl {
    /**
     * 字幕url地址
     */
    private String movieIdUrl;
    /**
     * 电影封面url地址
     */
    private String imageUrl;

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getMovieIdUrl() {
        return movieIdUrl;
    }

    public void setMovieIdUrl(String movieIdUrl) {
        this.movieIdUrl = movieIdUrl;
    }
}
