// Part of the backend stand-in (see Backend): long movies. The top and recommended lists, the movies each user
// watched, each movie's subtitles (English and Chinese, with their times), its words (where it first has each, how
// often, the libraries of the word database it stands in: see WordDatabase) and file, and its comments; the movie
// files on the media host: a plain picture per cover and one tiny placeholder video for every movie.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MovieApi {
    /** The word database the app ships, which the server's word libraries are. */
    static final File WORDS = new File("src/main/res/raw/dianbao");

    public static class Movie {
        public String id, name, title, partTitle;
        public int length;
        public boolean top;
        /** {English, Chinese} per sentence, one every two seconds */
        public String[][] sentences;
    }

    private final Backend backend;
    private final Map<String, Movie> movies = new LinkedHashMap<>();
    private final List<JsonObject> comments = new ArrayList<>();
    /** The movies each user (by id) opened, in order. */
    public final Map<Integer, List<String>> watched = new LinkedHashMap<>();

    MovieApi(Backend backend) {
        this.backend = backend;
        String[][] lines = {{"Where have you been?", "你去哪儿了？"}, {"I was at the library.", "我在图书馆。"},
                {"Did you find the book?", "你找到那本书了吗？"}, {"Yes, finally.", "找到了，终于。"}};
        addMovie("Friends.S01E01", "老友记", "第一季 第1集", 1330, true, lines);
        addMovie("Friends.S01E02", "老友记", "第一季 第2集", 1342, true, lines);
        addMovie("Sherlock.S01E01", "神探夏洛克", "第一季 第1集", 5310, true, lines);
        addMovie("Up", "飞屋环游记", "", 5760, true, lines);
        addMovie("Coco", "寻梦环游记", "", 6300, false, lines);
        addMovie("Zootopia", "疯狂动物城", "", 6480, false, new String[][]{{"I believe you.", "我相信你。"},
                {"It will benefit us all.", "这对我们都有好处。"}});
        backend.route("movie/synchronizeTopMovies", r -> list(true));
        backend.route("movie/queryRecommendedMovies", r -> list(false));
        backend.route("movie/addMovieWatched", r -> {
            if (movie(r.param("movieId")) == null)
                return Backend.error("没有这部电影");
            synchronized (this) {
                watched.computeIfAbsent(r.intParam("userId"), k -> new ArrayList<>()).add(r.param("movieId"));
            }
            return Backend.success();
        });
        backend.route("movie/synchronizeSubtitles", r -> {
            Movie movie = movie(r.param("movieId"));
            if (movie == null)
                return Backend.error("没有这部电影");
            JsonArray sentences = new JsonArray();
            Map<String, String> libraries = WordDatabase.libraries(WORDS);
            Map<String, JsonObject> words = new LinkedHashMap<>();
            for (int i = 0; i < movie.sentences.length; i++) {
                JsonObject sentence = new JsonObject();
                sentence.addProperty("subtitle", movie.sentences[i][0]);
                sentence.addProperty("subtitleChi", movie.sentences[i][1]);
                sentence.addProperty("timeStartMS", i * 2000);
                sentence.addProperty("timeEndMS", i * 2000 + 1800);
                sentences.add(sentence);
                int wordIdx = 0;
                for (String text : movie.sentences[i][0].toLowerCase().split("[^a-z']+")) {
                    if (text.isEmpty())
                        continue;
                    JsonObject word = words.get(text);
                    if (word == null) { // where the film first has it, and the libraries it stands in (none: empty)
                        word = new JsonObject();
                        word.addProperty("word", text);
                        word.addProperty("movieId", movie.id);
                        word.addProperty("firstSentenceIdx", i);
                        word.addProperty("wordIdx", wordIdx);
                        word.addProperty("frequency", 0);
                        word.addProperty("library", libraries.getOrDefault(text, ""));
                        words.put(text, word);
                    }
                    word.addProperty("frequency", word.get("frequency").getAsInt() + 1);
                    wordIdx++;
                }
            }
            JsonArray wordList = new JsonArray();
            words.values().forEach(wordList::add);
            JsonObject answer = Backend.success();
            answer.addProperty("movieId", movie.id);
            answer.addProperty("movieFile", "http://media-cdn.example/media/movie/video/" + movie.name + ".mp4");
            answer.add("mediaSentenceList", sentences);
            answer.add("mediaWordList", wordList);
            return answer;
        });
        backend.route("movie/queryComment", r -> {
            JsonArray list = new JsonArray();
            synchronized (this) {
                for (JsonObject comment : comments)
                    if (comment.get("movieId").getAsString().equals(r.param("movieId")))
                        list.add(comment);
            }
            JsonObject answer = Backend.success();
            answer.add("movieCommentList", list);
            return answer;
        });
        backend.route("movie/addComment", r -> {
            JsonObject user = user(r.intParam("movieComment.commentUser"));
            String content = r.param("movieComment.commentContent");
            if (user == null || movie(r.param("movieComment.movieId")) == null || content == null || content.trim().isEmpty())
                return Backend.error("评论失败");
            JsonObject comment = new JsonObject();
            comment.addProperty("movieId", r.param("movieComment.movieId"));
            comment.addProperty("commentUser", user.get("id").getAsInt());
            comment.addProperty("userNickName", user.get("nickName").getAsString());
            comment.addProperty("userPhoto", user.has("photo") ? user.get("photo").getAsString() : "");
            comment.addProperty("commentContent", content);
            comment.addProperty("commentTime", System.currentTimeMillis());
            comment.addProperty("timeInMovie", Long.parseLong(r.param("movieComment.timeInMovie")));
            synchronized (this) {
                comments.add(comment);
            }
            JsonObject answer = Backend.success();
            answer.add("movieComment", comment);
            return answer;
        });
        backend.route("/media/movie/*", r -> {
            String[] part = r.path.split("/");
            String name = part[part.length - 1].replaceFirst("\\.[^.]*$", "");
            if (part.length != 5 || !hasMovieNamed(name))
                return null;
            if (part[3].equals("cover"))
                return WordApi.picture(name.hashCode());
            return part[3].equals("video") ? WordApi.PLACEHOLDER_VIDEO : null;
        });
    }

    public synchronized Movie addMovie(String name, String title, String partTitle, int length, boolean top, String[][] sentences) {
        Movie movie = new Movie();
        movie.id = "M" + (movies.size() + 1);
        movie.name = name;
        movie.title = title;
        movie.partTitle = partTitle;
        movie.length = length;
        movie.top = top;
        movie.sentences = sentences;
        movies.put(movie.id, movie);
        return movie;
    }

    private synchronized Movie movie(String id) {
        return id == null ? null : movies.get(id);
    }

    private synchronized boolean hasMovieNamed(String name) {
        for (Movie movie : movies.values())
            if (movie.name.equals(name))
                return true;
        return false;
    }

    private JsonObject user(int id) {
        for (JsonObject user : backend.users.users.values())
            if (user.get("id").getAsInt() == id)
                return user;
        return null;
    }

    private synchronized JsonObject list(boolean top) {
        JsonArray list = new JsonArray();
        for (Movie movie : movies.values()) {
            if (movie.top != top)
                continue;
            JsonObject item = new JsonObject();
            item.addProperty("id", movie.id);
            item.addProperty("name", movie.name);
            item.addProperty("title", movie.title);
            item.addProperty("partTitle", movie.partTitle);
            item.addProperty("length", movie.length);
            item.addProperty("wordsNum", countWords(movie));
            item.addProperty("sentenceNum", movie.sentences.length);
            list.add(item);
        }
        JsonObject answer = Backend.success();
        answer.add("movieList", list);
        return answer;
    }

    private static int countWords(Movie movie) {
        int words = 0;
        for (String[] sentence : movie.sentences)
            words += sentence[0].split("[^A-Za-z']+").length;
        return words;
    }
}
