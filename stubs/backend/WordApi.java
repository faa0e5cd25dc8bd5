// Part of the backend stand-in (see Backend): comments and memory ways on words, the upload of the
// app's sync queue (learn status, favourites), and the word-clip media: the clip data as a password
// zip of the current data version, clip pictures and videos (DES-encoded, as the server keeps them)
// and pronunciations. The art is placeholder: one plain picture per movie, one tiny video, a tone.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

public class WordApi {
    private static final byte[] DES_KEY = {'D', 'i', 'a', 'n', 'B', 'A', 'O', '8'};
    private static final String ZIP_PASSWORD = "DianBAO2015";
    // 16x16, 1 s, solid colour H.264 in MP4
    static final byte[] PLACEHOLDER_VIDEO = Base64.getDecoder().decode("AAAAIGZ0eXBpc29tAAACAGlzb21pc28yYXZjMW1wNDEAAABhbWRhdAAAABRliIQEPEYoAAgsxwABBujgACDPgAAAAAZBmjgIeoAAAAAGQZpUAh6gAAAABUGaYBD1AAAABUGagBD1AAAABUGaoD/UAAAABUGawD/UAAAABUGa4DvUAAAChG1vb3YAAABsbXZoZAAAAAAAAAAAAAAAAAAAA+gAAAPoAAEAAAEAAAAAAAAAAAAAAAABAAAAAAAAAAAAAAAAAAAAAQAAAAAAAAAAAAAAAAAAQAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAIAAAIQdHJhawAAAFx0a2hkAAAAAwAAAAAAAAAAAAAAAQAAAAAAAAPoAAAAAAAAAAAAAAAAAAAAAAABAAAAAAAAAAAAAAAAAAAAAQAAAAAAAAAAAAAAAAAAQAAAAAAQAAAAEAAAAAABrG1kaWEAAAAgbWRoZAAAAAAAAAAAAAAAAAAAAAgAAAAIVcQAAAAAAC1oZGxyAAAAAAAAAAB2aWRlAAAAAAAAAAAAAAAAVmlkZW9IYW5kbGVyAAAAAVdtaW5mAAAAFHZtaGQAAAABAAAAAAAAAAAAAAAkZGluZgAAABxkcmVmAAAAAAAAAAEAAAAMdXJsIAAAAAEAAAEXc3RibAAAAJNzdHNkAAAAAAAAAAEAAACDYXZjMQAAAAAAAAABAAAAAAAAAAAAAAAAAAAAAAAQABAASAAAAEgAAAAAAAAAAQAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAABj//wAAAC1hdmNDAULACv/hABVnQsAK2R6EAAADAAQAAAMAQjxImSABAAVoy4DksgAAABhzdHRzAAAAAAAAAAEAAAAIAAAAAQAAABxzdHNjAAAAAAAAAAEAAAABAAAACAAAAAEAAAA0c3RzegAAAAAAAAAAAAAACAAAABgAAAAKAAAACgAAAAkAAAAJAAAACQAAAAkAAAAJAAAAFHN0Y28AAAAAAAAAAQAAACg=");

    private final Backend backend;
    private final List<Note> comments = new ArrayList<>();
    private final List<Note> memoryWays = new ArrayList<>();
    private final List<Clip> clips = new ArrayList<>();
    /** The word-clip data version; each added clip makes a new one. */
    public int version = 0;
    /** How many zips a version's data comes in; each word's clips are in one of them (by the word's hash). */
    public int zips = 1;
    /** What the users' uploaded sync actions left: learn status by word id, favourite word ids. */
    public final Map<String, Map<Integer, Integer>> learnStatus = new HashMap<>();
    public final Map<String, Set<Integer>> favorites = new HashMap<>();
    /** When each word's learn status was set (RemoteWordLearnDateTimeFormat), by user. */
    public final Map<String, Map<Integer, String>> learnDates = new HashMap<>();

    private static class Note {
        int wordId;
        JsonObject user;
        String text;
        Date time = new Date();
    }

    private static class Clip {
        String word, movieName, movieTitle;
        int sentenceIdx;
        String[][] sentences;
    }

    WordApi(Backend backend) {
        this.backend = backend;
        addClip("apple", "Sample Movie", "示例电影", 3, new String[][]{{"Are you hungry?", "你饿了吗？"},
                {"Take an apple from the basket.", "从篮子里拿个苹果吧。"}, {"Thank you.", "谢谢。"}});
        addClip("apple", "Second Film", "第二部电影", 7, new String[][]{{"Look at that tree.", "看那棵树。"},
                {"The apple fell on his head.", "苹果掉在他头上。"}, {"Ouch!", "哎哟！"}});
        addClip("book", "Sample Movie", "示例电影", 5, new String[][]{{"What are you reading?", "你在读什么？"},
                {"It is a book about the sea.", "是一本关于大海的书。"}, {"Sounds good.", "听起来不错。"}});
        backend.route("api2/comments/", r -> notes(comments, r.intParam("wordId")));
        backend.route("api2/memory-ways/", r -> notes(memoryWays, r.intParam("wordId")));
        backend.route("api2/comments/post", r -> post(comments, r, r.param("commentContent")));
        backend.route("api2/memory-ways/post", r -> post(memoryWays, r, r.param("memoryWayContent")));
        backend.route("memory/fetchWordMemoryWaysByUserId", r -> memoryWaysOf(r.intParam("userId")));
        backend.route("api2/server-sync/post", this::sync);
        backend.route("api2/update-data/", r -> {
            JsonObject answer = Backend.result(true);
            answer.addProperty("version", version);
            JsonArray urls = new JsonArray();
            for (int i = 0; r.intParam("version") < version && i < zips; i++)
                urls.add("http://media-bucket.example/media/update/" + zipName(i) + ".zip");
            answer.add("updateFileUrlArr", urls);
            return answer;
        });
        backend.route("/media/*", this::media);
    }

    /** A new clip of a movie that holds the word: three sentences {English, Chinese}, the word in the middle one. */
    public synchronized void addClip(String word, String movieName, String movieTitle, int sentenceIdx, String[][] sentences) {
        Clip clip = new Clip();
        clip.word = word;
        clip.movieName = movieName;
        clip.movieTitle = movieTitle;
        clip.sentenceIdx = sentenceIdx;
        clip.sentences = sentences;
        clips.add(clip);
        version++;
    }

    private JsonObject user(Backend.Request r) {
        JsonObject user = backend.users.users.get(r.param("email"));
        return user != null && user.get("password").getAsString().equals(r.param("password")) ? user : null;
    }

    private synchronized JsonObject notes(List<Note> list, int wordId) {
        JsonArray visible = new JsonArray();
        for (Note note : list) {
            if (note.wordId != wordId)
                continue;
            JsonObject item = new JsonObject();
            item.addProperty("userNickName", note.user.get("nickName").getAsString());
            item.addProperty("userImageUrl", note.user.has("photo") ? note.user.get("photo").getAsString() : "");
            item.addProperty("userSex", note.user.get("sex").getAsInt());
            item.addProperty("commentDateTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(note.time));
            item.addProperty("commentText", note.text);
            visible.add(item);
        }
        JsonObject answer = Backend.result(true);
        answer.addProperty("wordId", wordId);
        answer.add("visibleWordCommentList", visible);
        return answer;
    }

    private synchronized JsonObject post(List<Note> list, Backend.Request r, String text) {
        JsonObject user = user(r);
        if (user == null || text == null || text.trim().isEmpty())
            return Backend.result(false);
        Note note = new Note();
        note.wordId = r.intParam("wordId");
        note.user = user;
        note.text = text;
        list.add(note);
        return notes(list, note.wordId);
    }

    private synchronized JsonObject memoryWaysOf(int userId) {
        JsonArray list = new JsonArray();
        for (Note note : memoryWays) {
            if (note.user.get("id").getAsInt() != userId)
                continue;
            JsonObject item = new JsonObject();
            item.addProperty("wordId", note.wordId);
            item.addProperty("content", note.text);
            item.addProperty("addTime", new SimpleDateFormat("yyyyMMdd HH:mm:ss", Locale.US).format(note.time));
            item.addProperty("userNickName", note.user.get("nickName").getAsString());
            item.addProperty("userPhoto", note.user.has("photo") ? note.user.get("photo").getAsString() : "");
            list.add(item);
        }
        JsonObject answer = Backend.success();
        answer.add("wordMemoryWayList", list);
        return answer;
    }

    private synchronized JsonObject sync(Backend.Request r) {
        JsonObject user = user(r);
        if (user == null)
            return Backend.result(false);
        String name = user.get("name").getAsString();
        Map<Integer, Integer> status = learnStatus.computeIfAbsent(name, k -> new HashMap<>());
        Set<Integer> favorite = favorites.computeIfAbsent(name, k -> new HashSet<>());
        for (JsonElement e : JsonParser.parseString(r.param("actionArray")).getAsJsonArray()) {
            JsonObject action = e.getAsJsonObject();
            int wordId = action.get("param0").getAsInt();
            switch (action.get("action").getAsString()) {
                case "learn-status-change":
                    status.put(wordId, action.get("param1").getAsInt());
                    learnDates.computeIfAbsent(name, k -> new HashMap<>()).put(wordId, action.get("actionDateTime").getAsString());
                    break;
                case "favorites-add":
                    favorite.add(wordId);
                    break;
                case "favorites-delete":
                    favorite.remove(wordId);
                    break;
            }
        }
        return Backend.result(true);
    }

    private Object media(Backend.Request r) throws Exception {
        String[] part = r.path.split("/");
        for (int i = 0; i < zips; i++)
            if (r.path.equals("/media/update/" + zipName(i) + ".zip"))
                return clipDataZip(zipName(i) + ".json", i);
        if (part.length == 6 && part[2].equals("pronunciation"))
            return tone(part[3].equals("American") ? 440 : 660);
        if (part.length != 7 || !part[2].equals("split-encrypt") || clip(part[3].replace('+', ' '), part[6]) == null)
            return null;
        if (part[5].equals("pic"))
            return des(picture(part[3].hashCode()));
        return part[5].equals("video") ? des(PLACEHOLDER_VIDEO) : null;
    }

    private synchronized Clip clip(String movieName, String file) {
        for (Clip clip : clips)
            if (clip.movieName.equals(movieName) && file.startsWith(clip.sentenceIdx + "."))
                return clip;
        return null;
    }

    private String zipName(int i) {
        return "wordclip-" + version + (zips == 1 ? "" : "-" + i);
    }

    // {"wordClips": {word: [{wordClip, sentence1, sentence3}]}} of the words in this zip, the word's sentence in the middle of the three
    private synchronized byte[] clipDataZip(String entryName, int part) throws Exception {
        JsonObject wordClips = new JsonObject();
        for (Clip clip : clips) {
            if (Math.floorMod(clip.word.hashCode(), zips) != part)
                continue;
            JsonObject wordClip = new JsonObject();
            wordClip.addProperty("movieName", clip.movieName);
            wordClip.addProperty("movieTitle", clip.movieTitle);
            wordClip.addProperty("sentenceIdx", clip.sentenceIdx);
            JsonArray sentence3 = new JsonArray();
            for (int i = 0; i < 3; i++)
                sentence3.add(sentence(clip.sentences[i], i * 1500, i * 1500 + 1400));
            JsonObject item = new JsonObject();
            item.add("wordClip", wordClip);
            item.add("sentence1", sentence(clip.sentences[1], 0, 1400));
            item.add("sentence3", sentence3);
            if (!wordClips.has(clip.word))
                wordClips.add(clip.word, new JsonArray());
            wordClips.getAsJsonArray(clip.word).add(item);
        }
        JsonObject data = new JsonObject();
        data.add("wordClips", wordClips);

        File file = File.createTempFile("wordclip", ".zip");
        file.delete();
        ZipParameters parameters = new ZipParameters();
        parameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
        parameters.setEncryptFiles(true);
        parameters.setEncryptionMethod(Zip4jConstants.ENC_METHOD_STANDARD);
        parameters.setPassword(ZIP_PASSWORD);
        parameters.setFileNameInZip(entryName);
        parameters.setSourceExternalStream(true);
        new ZipFile(file).addStream(new ByteArrayInputStream(data.toString().getBytes("UTF-8")), parameters);
        byte[] zip = Files.readAllBytes(file.toPath());
        file.delete();
        return zip;
    }

    private static JsonObject sentence(String[] text, int start, int end) {
        JsonObject sentence = new JsonObject();
        sentence.addProperty("subtitle", text[0]);
        sentence.addProperty("subtitleChi", text[1]);
        sentence.addProperty("timeStartMS", start);
        sentence.addProperty("timeEndMS", end);
        return sentence;
    }

    static byte[] picture(int seed) throws Exception {
        BufferedImage image = new BufferedImage(160, 90, BufferedImage.TYPE_INT_RGB);
        Graphics g = image.getGraphics();
        g.setColor(new Color(0x404040 | (seed & 0x7F7F7F)));
        g.fillRect(0, 0, 160, 90);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    // 0.3 s of a tone as 8 kHz 8-bit WAV
    private static byte[] tone(int hz) {
        int n = 2400;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes("RIFF".getBytes());
        out.writeBytes(le(36 + n));
        out.writeBytes("WAVEfmt ".getBytes());
        out.writeBytes(le(16));
        out.writeBytes(new byte[]{1, 0, 1, 0});
        out.writeBytes(le(8000));
        out.writeBytes(le(8000));
        out.writeBytes(new byte[]{1, 0, 8, 0});
        out.writeBytes("data".getBytes());
        out.writeBytes(le(n));
        for (int i = 0; i < n; i++)
            out.write((int) (128 + 60 * Math.sin(2 * Math.PI * hz * i / 8000)));
        return out.toByteArray();
    }

    private static byte[] le(int v) {
        return new byte[]{(byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24)};
    }

    private static byte[] des(byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(DES_KEY, "DES"));
        return cipher.doFinal(data);
    }
}
