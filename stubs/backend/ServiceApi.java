// Part of the backend stand-in (see Backend): customer service. The service teachers (accounts made teachers with
// addTeacher, the service's console being no part of the app); a teacher's welcome message, sent to the user who
// chose the teacher as a one-to-one IM message from the teacher through the IM server stand-in (at the setting
// dianbao.im, as the app finds it), by its server-side command; and the ratings of the teachers' service, which
// must have 1 to 5 stars. Every request carries the paraToken of an account.
package backend;

import com.google.gson.JsonObject;
import com.netease.nimlib.biz.RequestSender;
import com.netease.nimlib.net.protocol.pack.Pack;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public class ServiceApi {
    public static class Teacher {
        public int teacherId;
        /** 1 online, 2 offline, 3 busy */
        public int onlineStatus;
        public String teacherName, teacherType, serviceType, beginTime, endTime;
        public transient String welcome;
    }

    public static class Comment {
        public int teacherId, commenter, satisfyLevel;
        public String comment;
    }

    public final List<Teacher> teachers = new ArrayList<>();
    public final List<Comment> comments = new ArrayList<>();

    ServiceApi(Backend backend) {
        route(backend, "service/getServiceTeacher", r -> {
            JsonObject answer = Backend.success();
            answer.add("clientServiceTeacherList", Backend.gson.toJsonTree(teachers));
            return answer;
        });
        route(backend, "service/sendWellcomMsgFromTeacher", r -> {
            Teacher teacher = teacher(r.param("message.fromUser"));
            if (teacher == null)
                return Backend.error("没有这位老师");
            im(r.param("message.fromUser"), r.param("message.toUser"), teacher.welcome);
            return Backend.success();
        });
        route(backend, "service/addServiceComment", r -> {
            Comment comment = new Comment();
            comment.teacherId = r.intParam("clientTeacherComment.teacherId");
            comment.commenter = r.intParam("clientTeacherComment.commenter");
            comment.comment = r.param("clientTeacherComment.comment");
            comment.satisfyLevel = r.intParam("clientTeacherComment.satisfyLevel");
            if (comment.satisfyLevel < 1 || comment.satisfyLevel > 5) {
                JsonObject answer = new JsonObject();
                answer.addProperty("returnInfo", "请选择满意度");
                return answer;
            }
            comments.add(comment);
            return Backend.success();
        });
    }

    // Answers only a request whose paraToken belongs to an account
    private void route(Backend backend, String path, Backend.Route route) {
        backend.route(path, r -> {
            synchronized (this) {
                return RelationApi.user(backend, r) == null ? Backend.error("请先登录") : route.handle(r);
            }
        });
    }

    /** The account of that id becomes a service teacher; welcome is what it says to a user who chooses it. */
    public synchronized Teacher addTeacher(int userId, String name, String type, String serviceType, int onlineStatus, String welcome) {
        Teacher teacher = new Teacher();
        teacher.teacherId = userId;
        teacher.teacherName = name;
        teacher.teacherType = type;
        teacher.serviceType = serviceType;
        teacher.beginTime = "09:00";
        teacher.endTime = "21:00";
        teacher.onlineStatus = onlineStatus;
        teacher.welcome = welcome;
        teachers.add(teacher);
        return teacher;
    }

    /** Whether the account of that id is a service teacher. */
    public synchronized boolean serves(String userId) {
        return teacher(userId) != null;
    }

    private Teacher teacher(String userId) {
        for (Teacher teacher : teachers)
            if (String.valueOf(teacher.teacherId).equals(userId))
                return teacher;
        return null;
    }

    // A text from one account to another, by the IM server's command for the service's own link (7/2)
    private static void im(String from, String to, String text) throws IOException {
        String[] im = System.getProperty("dianbao.im", "127.0.0.1:9090").split(":");
        try (Socket socket = new Socket(im[0], Integer.parseInt(im[1]))) {
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            out.writeUTF("smtweb");
            byte[] frame = RequestSender.frame(7, 2, 1, 200, false,
                    new Pack().putString(from).putString(to).putString("text").putString(text).putString(""));
            out.writeInt(frame.length);
            out.write(frame);
            out.flush();
            DataInputStream in = new DataInputStream(socket.getInputStream());
            in.readFully(new byte[in.readInt()]); // the answer: the message has gone out
        }
    }
}
