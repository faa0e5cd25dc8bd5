// Part of the backend stand-in (see Backend): accounts, log-in, registration by e-mail, phone, QQ and
// WeChat, SMS and e-mail codes, password reset, photos, and the app's newest version.
package backend;

import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class UserApi {
    private final Backend backend;
    private final Random random = new Random();
    /** Accounts by name; each holds the fields the app reads, its password and registType. */
    public final Map<String, JsonObject> users = new LinkedHashMap<>();
    private final Map<String, String> smsCodes = new HashMap<>();
    private final Set<String> validatedPhones = new HashSet<>();
    private final Map<String, byte[]> photos = new HashMap<>();
    private int nextId = 1;

    public double newestVersion = 2.0;
    public byte[] newestApk = "dianbao.apk placeholder".getBytes();

    UserApi(Backend backend) {
        this.backend = backend;
        backend.route("api2/user/", r -> register(r.param("email"), r.param("nickName"), r.param("password"), r.param("inviteCode"), "email"));
        backend.route("api2/user/check", r -> {
            JsonObject user = users.get(r.param("email"));
            if (user == null || !user.get("password").getAsString().equals(r.param("password")))
                return Backend.result(false);
            return withUser(Backend.result(true), user);
        });
        backend.route("api2/user/get", r -> {
            JsonObject user = users.get(r.param("name"));
            if (user == null)
                return Backend.result(false);
            JsonObject shown = user.deepCopy();
            shown.remove("password");
            return withUser(Backend.result(true), shown);
        });
        backend.route("api2/user/qq", r -> {
            String name = "qq_" + r.param("qq");
            JsonObject user = users.get(name);
            if (user == null)
                return register(name, "QQ用户", Long.toString(random.nextLong() & Long.MAX_VALUE, 36), "", "qq");
            JsonObject answer = withUser(Backend.result(true), user);
            answer.addProperty("returnMessage", "");
            return answer;
        });
        backend.route("user/sms_sendSmsForRegist.action", r -> sendSmsCode(r.param("phone"), false));
        backend.route("api2/user/phone", r -> {
            String phone = r.param("phone");
            if (!r.param("validationCode").equals(smsCodes.get(phone))) {
                JsonObject answer = Backend.result(false);
                answer.addProperty("returnMessage", "验证码错误");
                return answer;
            }
            smsCodes.remove(phone);
            JsonObject answer = register(phone, r.param("nickName"), r.param("password"), r.param("inviteCode"), "phone");
            if (answer.get("result").getAsBoolean())
                users.get(phone).addProperty("phone", phone);
            return answer;
        });
        backend.route("user/sms_sendSmsForRepass", r -> sendSmsCode(r.param("phone"), true));
        backend.route("user/sms_validateSms", r -> {
            String phone = r.param("phone");
            if (!r.param("validateCode").equals(smsCodes.get(phone)))
                return Backend.error("验证码错误");
            smsCodes.remove(phone);
            validatedPhones.add(phone);
            return Backend.success();
        });
        backend.route("user/user_changePasswordForForgot", r -> {
            String phone = r.param("user.name");
            JsonObject user = users.get(phone);
            if (user == null || !validatedPhones.remove(phone))
                return Backend.error("请先验证手机号");
            user.addProperty("password", r.param("newPassWord"));
            return Backend.success();
        });
        backend.route("user/user_sendRePassEmail", r -> {
            String email = r.param("email");
            JsonObject user = users.get(email);
            if (user == null)
                return Backend.error("该邮箱未注册");
            backend.send(email, "您的英语神灯密码是：" + user.get("password").getAsString());
            return Backend.success();
        });
        backend.route("api2/user/uploadPhoto", r -> {
            JsonObject user = users.get(r.param("email"));
            if (user == null || !user.get("password").getAsString().equals(r.param("password")))
                return Backend.result(false);
            String fileName = user.get("id").getAsInt() + ".jpg";
            photos.put(fileName, multipartFile(r.body));
            user.addProperty("photo", fileName);
            JsonObject answer = Backend.result(true);
            answer.addProperty("photo", fileName);
            return answer;
        });
        backend.route("api2/user/downloadPhoto", r -> photos.get(r.param("fileName")));
        backend.route("app/newestAppVersionForMovieLight", r -> {
            JsonObject answer = new JsonObject();
            answer.addProperty("returnInfo", "修复了一些bug，用户体验更好");
            answer.addProperty("newestAppVersionForAndroid", newestVersion);
            answer.addProperty("newestAndroidApk", backend.url + "/smtweb/app/dianbao.apk");
            return answer;
        });
        backend.route("app/dianbao.apk", r -> newestApk);
    }

    private static JsonObject withUser(JsonObject answer, JsonObject user) {
        answer.add("user", user);
        return answer;
    }

    // A name already held logs in when the password is its own, else it is refused
    private synchronized JsonObject register(String name, String nickName, String password, String inviteCode, String registType) {
        JsonObject user = users.get(name);
        JsonObject answer;
        if (user != null) {
            answer = user.get("password").getAsString().equals(password) ? withUser(Backend.result(true), user) : Backend.result(false);
        } else {
            user = new JsonObject();
            user.addProperty("id", nextId++);
            user.addProperty("name", name);
            user.addProperty("nickName", nickName);
            user.addProperty("password", password);
            user.addProperty("registType", registType);
            user.addProperty("email", "email".equals(registType) ? name : "");
            user.addProperty("inviteCode", inviteCode);
            user.addProperty("createTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
            user.addProperty("imToken", Long.toHexString(random.nextLong()));
            user.addProperty("sex", 3);
            user.addProperty("coins", 0);
            user.addProperty("golds", 0);
            user.addProperty("vipLevel", 0);
            user.addProperty("userType", 0);
            users.put(name, user);
            answer = withUser(Backend.result(true), user);
        }
        answer.addProperty("returnMessage", "");
        return answer;
    }

    private synchronized JsonObject sendSmsCode(String phone, boolean mustExist) {
        if (phone == null || !phone.matches("1[0-9]{10}"))
            return Backend.error("手机号码格式不正确");
        if (mustExist != users.containsKey(phone))
            return Backend.error(mustExist ? "该手机号未注册" : "该手机号已注册");
        String code = String.format(Locale.US, "%06d", random.nextInt(1000000));
        smsCodes.put(phone, code);
        backend.send(phone, code);
        return Backend.success();
    }

    // The file part of a multipart/form-data body
    private static byte[] multipartFile(byte[] body) {
        String text = new String(body, java.nio.charset.StandardCharsets.ISO_8859_1);
        int start = text.indexOf("\r\n\r\n", text.indexOf("filename=")) + 4;
        int end = text.lastIndexOf("\r\n--");
        return text.substring(start, end).getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
    }
}
