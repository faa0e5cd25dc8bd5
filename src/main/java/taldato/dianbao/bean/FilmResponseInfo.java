/*
 * The movie-list request's reply: a return message and the movies.
 */
package taldato.dianbao.bean;

import java.util.ArrayList;

/**
 * 电影列表请求的返回
 */
public class FilmResponseInfo {
    public String returnInfo;
    public ArrayList<FilmStructure> movieList;
}
