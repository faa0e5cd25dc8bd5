/*
 * A cached movie's record, which DownLoadService mutates and broadcasts. It holds the id, name,
 * cover url, state code as a string, percent progress and source url. Being Serializable lets it
 * travel in a Bundle.
 */
package taldato.dianbao.bean;

import java.io.Serializable;

/**
 * 一部缓存的电影；state: "0" 缓存中, "1" 已暂停, "2" 缓存失败, "3" 已缓存
 */
public class MovieDownLoadTask implements Serializable {
    private String movieId;
    private String name;
    private String imageUrl;
    private String state;
    private int progress;
    private String movieUrl;

    public String getMovieId() {
        return movieId;
    }

    public void setMovieId(String movieId) {
        this.movieId = movieId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public String getMovieUrl() {
        return movieUrl;
    }

    public void setMovieUrl(String movieUrl) {
        this.movieUrl = movieUrl;
    }

    // one entry per movie
    @Override
    public boolean equals(Object o) {
        // Equality uses movieId alone, so a list's contains and indexOf find the existing record
        // for the same movie; a record whose movieId is null equals nothing, itself included.
        return o instanceof MovieDownLoadTask && movieId != null && movieId.equals(((MovieDownLoadTask) o).movieId);
    }

    @Override
    public int hashCode() {
        // Matches equals: records with the same movieId hash alike, and a null id hashes to 0.
        return movieId == null ? 0 : movieId.hashCode();
    }

    @Override
    public String toString() {
        return "MovieDownLoadTask{movieId='" + movieId + "', name='" + name + "', state='" + state + "', progress=" + progress + '}';
    }
}
