// Stand-in for the app's server and its update server (neither can be had here). Run it with
//   java stubs/server/KidsGuardServer.java PORT [DATA_DIR]
// It binds 127.0.0.1 only, keeps its state in memory, reads holidaycal.json, config.json,
// version.json and the update kidsguard.apk from DATA_DIR (default stubs/server/data), and decrypts
// `enc` parameters with the scheme of the app's util.Sec. Billing never reports a payment and the
// card server refuses every card. Operator calls: /operator/cmd?device=&cmd=&min= queues a remote
// command, /operator/clock?offset=SECONDS shifts the clock the heartbeat reports.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Answers the app's HTTP calls from in-memory maps keyed by the device parameter. handle merges
 * any decrypted enc fields into the query and serves the apk, the QR image and the pay page
 * itself. Every other path goes to route, whose null means 404, and any exception becomes a 400
 * JSON reply. Every membership expiry it returns is 0, /sms/send hands the generated code back in
 * its own reply, and /vip/bind creates an account on the first password it sees. Each /device/cmd
 * poll takes one operator-queued command, and /parent/api/setpwd sets the locked flag the
 * heartbeat reports.
 */
public class KidsGuardServer {
    private static final String PARAM_KEY = "KG_PARAM_KEY_16B";
    private static final String CODE_CHARS = "ACDEFGHJKLMNPQRTUVWXY34679";
    private static final SecureRandom RND = new SecureRandom();

    private final Path data;
    private volatile long clockOffsetSec = 0;
    private final Set<String> devices = ConcurrentHashMap.newKeySet();
    private final Map<String, String> refs = new ConcurrentHashMap<>();
    private final Map<String, String> migrations = new ConcurrentHashMap<>();
    private final Map<String, String> orders = new ConcurrentHashMap<>();
    private final Map<String, String> accounts = new ConcurrentHashMap<>();
    private final Map<String, String> smsCodes = new ConcurrentHashMap<>();
    private final Map<String, String> phones = new ConcurrentHashMap<>();
    private final Map<String, List<String>> feedback = new ConcurrentHashMap<>();
    private final Map<String, String> reports = new ConcurrentHashMap<>();
    private final Map<String, String> pcodes = new ConcurrentHashMap<>();
    private final Map<String, Boolean> boardLocked = new ConcurrentHashMap<>();
    private final Map<String, Deque<String>> commands = new ConcurrentHashMap<>();

    KidsGuardServer(Path data) { this.data = data; }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        Path data = Path.of(args.length > 1 ? args[1] : "stubs/server/data");
        KidsGuardServer s = new KidsGuardServer(data);
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", s::handle);
        http.setExecutor(java.util.concurrent.Executors.newFixedThreadPool(4));
        http.start();
        System.out.println("KidsGuard stand-in server on http://127.0.0.1:" + port + " data " + data.toAbsolutePath());
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            if (q.containsKey("enc")) q.putAll(decrypt(q.get("enc")));
            String path = ex.getRequestURI().getPath();
            switch (path) {
                case "/apk" -> {
                    Path apk = data.resolve("kidsguard.apk");
                    if (Files.isRegularFile(apk)) send(ex, 200, "application/vnd.android.package-archive", Files.readAllBytes(apk));
                    else send(ex, 404, "text/plain", "no apk".getBytes(StandardCharsets.UTF_8));
                }
                case "/wxpay/qr" -> send(ex, 200, "image/png", qrPlaceholder());
                case "/pay" -> send(ex, 200, "text/html; charset=utf-8",
                        ("<html><body><h3>续费</h3><p>设备 " + esc(q.get("device")) + "：在线支付暂未开通。</p></body></html>")
                                .getBytes(StandardCharsets.UTF_8));
                default -> {
                    String body = route(path, q);
                    if (body == null) send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                    else send(ex, 200, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
                }
            }
        } catch (Exception e) {
            send(ex, 400, "application/json; charset=utf-8", obj("ok", false, "msg", "bad request").getBytes(StandardCharsets.UTF_8));
        }
    }

    private String route(String path, Map<String, String> q) throws Exception {
        String dev = q.getOrDefault("device", "");
        switch (path) {
            case "/device/claim": {
                devices.add(dev);
                return obj("ok", true, "ref", refs.computeIfAbsent(dev, d -> code(6)));
            }
            case "/device/export": {
                String payload = q.getOrDefault("payload", "");
                if (payload.isEmpty()) return obj("ok", false, "msg", "没有可导出的数据");
                String code = code(8);
                migrations.put(code, payload);
                return obj("ok", true, "code", code);
            }
            case "/device/import": {
                String payload = migrations.get(q.getOrDefault("code", ""));
                if (payload == null) return obj("ok", false, "msg", "迁移码不存在或已过期");
                String json = new String(Base64.getUrlDecoder().decode(payload), StandardCharsets.UTF_8);
                Map<String, String> p = flat(json);
                StringBuilder settings = new StringBuilder("{\"grade\":").append(num(p.get("grade")))
                        .append(",\"limit\":").append(num(p.get("limit")));
                if (p.containsKey("pausedUntil")) settings.append(",\"pausedUntil\":").append(num(p.get("pausedUntil")));
                settings.append(",\"books\":").append(p.getOrDefault("books", "{}")).append('}');
                // this stand-in sells nothing, so a move carries no membership
                return "{\"ok\":true,\"expire\":0,\"settings\":" + settings + "}";
            }
            case "/redeem":
                return obj("ok", false, "msg", "卡密无效或已被使用");
            case "/vip":
                return obj("ok", true, "expire", 0);
            case "/pay/create": {
                String oid = "KG" + System.currentTimeMillis() + code(4);
                orders.put(oid, dev);
                return obj("ok", true, "oid", oid, "code_url", "weixin://wxpay/stand-in/" + oid);
            }
            case "/pay/status":
                return obj("ok", true, "status", orders.containsKey(q.getOrDefault("oid", "")) ? "unpaid" : "unknown");
            case "/vip/bind": {
                String user = q.getOrDefault("user", ""), pwd = q.getOrDefault("pwd", "");
                if (user.isBlank() || pwd.isBlank()) return obj("ok", false, "msg", "用户名和密码不能为空");
                String known = accounts.putIfAbsent(user, pwd);
                if (known != null && !known.equals(pwd)) return obj("ok", false, "msg", "密码不对");
                return obj("ok", true, "msg", known == null ? "账号已创建并绑定" : "登录成功", "expire", 0);
            }
            case "/vip/restore":
                return obj("ok", false, "msg", "没有找到这笔订单的付款记录");
            case "/sms/send": {
                String phone = q.getOrDefault("phone", "");
                if (!phone.matches("1\\d{10}")) return obj("ok", false, "msg", "手机号格式不对");
                String c = String.format("%06d", RND.nextInt(1_000_000));
                smsCodes.put(phone, c);
                return obj("ok", true, "msg", "验证码已发送", "dev", true, "code", c);
            }
            case "/sms/login": {
                String phone = q.getOrDefault("phone", "");
                String c = smsCodes.get(phone);
                if (c == null || !c.equals(q.getOrDefault("code", ""))) return obj("ok", false, "msg", "验证码不对");
                smsCodes.remove(phone);
                phones.put(phone, dev);
                return obj("ok", true, "msg", "登录成功", "expire", 0, "grade", 0);
            }
            case "/privacy/delete": {
                for (Map<String, ?> m : List.of(refs, feedback, reports, pcodes, boardLocked, commands)) m.remove(dev);
                devices.remove(dev);
                phones.values().removeIf(dev::equals);
                return obj("ok", true, "msg", "已删除");
            }
            case "/feedback": {
                String text = q.getOrDefault("text", "");
                if (text.isBlank()) return obj("ok", false, "msg", "内容不能为空");
                String time = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
                feedback.computeIfAbsent(dev, d -> Collections.synchronizedList(new ArrayList<>()))
                        .add(obj("time", time, "text", text, "reply", ""));
                return obj("ok", true);
            }
            case "/feedback/my":
                return "[" + String.join(",", feedback.getOrDefault(dev, List.of())) + "]";
            case "/heartbeat": {
                devices.add(dev);
                reports.put(dev, q.toString());
                String pcode = pcodes.computeIfAbsent(dev, d -> String.format("%06d", RND.nextInt(1_000_000)));
                long ts = System.currentTimeMillis() / 1000 + clockOffsetSec;
                return obj("ok", true, "pcode", pcode, "locked", boardLocked.getOrDefault(dev, false), "ts", ts);
            }
            case "/holidaycal":
                return file("holidaycal.json");
            case "/config":
                return file("config.json");
            case "/version":
                return file("version.json");
            case "/device/cmd": {
                Deque<String> d = commands.get(dev);
                String next = d == null ? null : d.pollFirst();
                return next == null ? "{}" : next;
            }
            case "/parent/api/setpwd": {
                if (!devices.contains(dev)) return obj("ok", false, "msg", "device");
                String pwd = q.getOrDefault("new", "");
                if (!pwd.isEmpty() && !pwd.matches("\\d{4,8}")) return obj("ok", false, "msg", "pwd");
                boardLocked.put(dev, !pwd.isEmpty());
                return obj("ok", true, "locked", !pwd.isEmpty());
            }
            case "/operator/cmd": {
                commands.computeIfAbsent(dev, d -> new java.util.concurrent.ConcurrentLinkedDeque<>())
                        .addLast(obj("cmd", q.getOrDefault("cmd", ""), "min", Integer.parseInt(q.getOrDefault("min", "0"))));
                return obj("ok", true);
            }
            case "/operator/clock": {
                clockOffsetSec = Long.parseLong(q.getOrDefault("offset", "0"));
                return obj("ok", true, "offset", clockOffsetSec);
            }
            default:
                return null;
        }
    }

    // ---- helpers ----

    private String file(String name) throws IOException {
        return Files.readString(data.resolve(name), StandardCharsets.UTF_8);
    }

    private static String code(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) sb.append(CODE_CHARS.charAt(RND.nextInt(CODE_CHARS.length())));
        return sb.toString();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw == null) return m;
        for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i <= 0) continue;
            m.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    /** enc = URL-safe Base64 of IV(16) + AES/CBC/PKCS5 of a flat JSON object of strings. */
    private static Map<String, String> decrypt(String enc) throws Exception {
        byte[] all = Base64.getUrlDecoder().decode(enc);
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(PARAM_KEY.getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(Arrays.copyOf(all, 16)));
        return flat(new String(c.doFinal(all, 16, all.length - 16), StandardCharsets.UTF_8));
    }

    private static final Pattern MEMBER = Pattern.compile(
            "\"((?:[^\"\\\\]|\\\\.)*)\"\\s*:\\s*(\"(?:[^\"\\\\]|\\\\.)*\"|\\{[^{}]*\\}|[^,{}]+)");

    /** Top-level members of a flat JSON object: strings unescaped, numbers and nested objects raw. */
    private static Map<String, String> flat(String json) {
        Map<String, String> m = new HashMap<>();
        String body = json.trim();
        body = body.substring(1, body.length() - 1);
        Matcher mt = MEMBER.matcher(body);
        while (mt.find()) {
            String v = mt.group(2).trim();
            m.put(unescape(mt.group(1)), v.startsWith("\"") ? unescape(v.substring(1, v.length() - 1)) : v);
        }
        return m;
    }

    private static String unescape(String s) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch != '\\' || i + 1 >= s.length()) { sb.append(ch); continue; }
            char n = s.charAt(++i);
            switch (n) {
                case 'n' -> sb.append('\n');
                case 't' -> sb.append('\t');
                case 'r' -> sb.append('\r');
                case 'b' -> sb.append('\b');
                case 'f' -> sb.append('\f');
                case 'u' -> { sb.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16)); i += 4; }
                default -> sb.append(n);
            }
        }
        return sb.toString();
    }

    private static String num(String v) {
        return v == null || !v.matches("-?\\d+") ? "0" : v;
    }

    /** A JSON object from alternating keys and values. */
    private static String obj(Object... kv) {
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i < kv.length; i += 2) {
            if (i > 0) sb.append(',');
            sb.append(str(kv[i].toString())).append(':');
            Object v = kv[i + 1];
            sb.append(v instanceof String ? str((String) v) : String.valueOf(v));
        }
        return sb.append('}').toString();
    }

    private static String str(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char ch : s.toCharArray()) {
            switch (ch) {
                case '"' -> sb.append("\\\"");
                case '\\' -> sb.append("\\\\");
                case '\n' -> sb.append("\\n");
                case '\r' -> sb.append("\\r");
                case '\t' -> sb.append("\\t");
                default -> { if (ch < 0x20) sb.append(String.format("\\u%04x", (int) ch)); else sb.append(ch); }
            }
        }
        return sb.append('"').toString();
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** A plain placeholder image where a payment QR code would be: one solid square. */
    private static byte[] qrPlaceholder() throws IOException {
        BufferedImage img = new BufferedImage(160, 160, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0x2E, 0x7D, 0x32));
        g.fillRect(0, 0, 160, 160);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }
}
