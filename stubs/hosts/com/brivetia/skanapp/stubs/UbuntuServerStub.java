package com.brivetia.skanapp.stubs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

/**
 * Stands in for the "Ubuntu" archive server (the WS with its database) that the app reaches over
 * HTTP + JSON at /api/v1/...: a JDK HttpServer on 127.0.0.1 that keeps its database (users, user
 * groups, categories, category groups, transactions) in db.json in a folder, the uploaded files
 * in files/ beside it, and treats each subfolder of drives/ as a USB drive.
 *
 * Start: java com.brivetia.skanapp.stubs.UbuntuServerStub PORT FOLDER [ADMIN_NAME ADMIN_PWD]
 */
public class UbuntuServerStub
{
    private final HttpServer server;
    private final File root;
    private final Gson gson = new GsonBuilder().serializeNulls().create();
    private JsonObject db;

    public static void main(String[] args) throws Exception
    {
        UbuntuServerStub s = new UbuntuServerStub(Integer.parseInt(args[0]), new File(args[1]),
                args.length > 3 ? args[2] : "admin", args.length > 3 ? args[3] : "admin");
        System.out.println("Ubuntu server stand-in on 127.0.0.1:" + s.getPort() + ", database " + s.getDbGuid());
    }

    public UbuntuServerStub(int port, File root, String adminName, String adminPwd) throws IOException
    {
        this.root = root;
        new File(root, "files").mkdirs();
        new File(root, "drives").mkdirs();
        File dbFile = new File(root, "db.json");
        if (dbFile.exists()) {
            db = JsonParser.parseString(new String(Files.readAllBytes(dbFile.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        } else {
            db = new JsonObject();
            db.addProperty("db_guid", UUID.randomUUID().toString().toUpperCase());
            db.addProperty("db_name", "Archive");
            db.addProperty("next_id", 1);
            for (String list : new String[] {"users", "user_groups", "categories", "category_groups", "transactions"}) db.add(list, new JsonArray());
            JsonObject admin = new JsonObject();
            admin.addProperty("id", nextId());
            admin.addProperty("name", adminName);
            admin.addProperty("pwd", adminPwd);
            admin.addProperty("role_id", 1);
            admin.addProperty("role_name", "Administrator");
            admin.addProperty("role_task_flag", 0);
            db.getAsJsonArray("users").add(admin);
            save();
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/v1/", this::handle);
        server.start();
    }

    public int getPort() { return server.getAddress().getPort(); }

    public String getDbGuid() { return db.get("db_guid").getAsString(); }

    /** The database as it is stored now. */
    public synchronized JsonObject getDb() { return db.deepCopy(); }

    public void stop() { server.stop(0); }

    private int nextId()
    {
        int id = db.get("next_id").getAsInt();
        db.addProperty("next_id", id + 1);
        return id;
    }

    private void save() throws IOException
    {
        Files.write(new File(root, "db.json").toPath(), gson.toJson(db).getBytes(StandardCharsets.UTF_8));
    }

    private synchronized void handle(HttpExchange ex) throws IOException
    {
        String path = ex.getRequestURI().getPath().substring("/api/v1/".length());
        byte[] body = readAll(ex.getRequestBody());
        try {
            Map<String, Object> parts = null;
            JsonObject req = null;
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("multipart/form-data")) {
                parts = parseMultipart(body, type.substring(type.indexOf("boundary=") + 9));
            } else {
                req = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
            }
            JsonObject login = parts != null ? JsonParser.parseString((String) parts.get("login")).getAsJsonObject()
                    : path.equals("user/login") ? req : path.startsWith("user/") ? loginOf(req) : req.getAsJsonObject("login");
            JsonObject user = checkLogin(login);
            if (user == null) {
                reply(ex, 401, "invalid user name or password".getBytes(StandardCharsets.UTF_8));
                return;
            }
            if (parts != null) {
                reply(ex, 200, (gson.toJson(multipart(path, parts, login)) + "\n").getBytes(StandardCharsets.UTF_8));
                return;
            }
            if (path.equals("file/download")) {
                reply(ex, 200, Files.readAllBytes(new File(root, "files/" + req.get("id").getAsInt()).toPath()));
                return;
            }
            if (path.equals("file/download/thumbnail")) {
                reply(ex, 200, thumbnail(new File(root, "files/" + req.get("id").getAsInt()), req.get("thumbWidth").getAsInt()));
                return;
            }
            reply(ex, 200, gson.toJson(request(path, req, user)).getBytes(StandardCharsets.UTF_8));
            save();
        } catch (Exception e) {
            reply(ex, 400, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** A JPEG of the stored picture scaled to width pixels wide. */
    private static byte[] thumbnail(File file, int width) throws IOException
    {
        BufferedImage image = ImageIO.read(file);
        if (image == null) throw new IOException("no picture: " + file.getName());
        BufferedImage thumb = new BufferedImage(width, Math.max(1, width * image.getHeight() / image.getWidth()), BufferedImage.TYPE_INT_RGB);
        thumb.getGraphics().drawImage(image, 0, 0, thumb.getWidth(), thumb.getHeight(), null);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(thumb, "jpg", jpeg);
        return jpeg.toByteArray();
    }

    /** The login of a user/* request: its db_guid, admin_name and admin_pwd. */
    private static JsonObject loginOf(JsonObject req)
    {
        JsonObject l = new JsonObject();
        l.add("db_guid", req.get("db_guid"));
        l.add("user_name", req.get("admin_name"));
        l.add("password", req.get("admin_pwd"));
        return l;
    }

    private JsonObject checkLogin(JsonObject login)
    {
        if (login == null) return null;
        String guid = str(login, "db_guid");
        String name = login.has("user_name") ? str(login, "user_name") : str(login, "name");
        String pwd = login.has("password") ? str(login, "password") : str(login, "pwd");
        if (!getDbGuid().equalsIgnoreCase(guid)) return null;
        for (JsonElement u : db.getAsJsonArray("users")) {
            JsonObject o = u.getAsJsonObject();
            if (str(o, "name").equals(name) && str(o, "pwd").equals(pwd)) return o;
        }
        return null;
    }

    private Object request(String path, JsonObject req, JsonObject user) throws Exception
    {
        switch (path) {
            case "user/login": return loginReply(req, user);
            case "category/add": return add("categories", "category_id", req);
            case "category/update": return update("categories", "category_id", req);
            case "category/delete": return delete("categories", "category_id", req);
            case "categorygroup/add": return add("category_groups", "category_group_id", req);
            case "categorygroup/update": return update("category_groups", "category_group_id", req);
            case "categorygroup/delete": return delete("category_groups", "category_group_id", req);
            case "usergroup/add": return add("user_groups", "user_group_id", req);
            case "usergroup/update": return update("user_groups", "user_group_id", req);
            case "usergroup/delete": return delete("user_groups", "user_group_id", req);
            case "user/add": case "user/update": case "user/delete": return userRequest(path, req);
            case "db/update":
                db.addProperty("db_name", str(req, "db_name"));
                req.remove("login");
                return req;
            case "search": return search(req);
            case "search/update": return searchUpdate(req);
            case "file/delete": {
                int id = req.get("id").getAsInt();
                for (JsonElement t : db.getAsJsonArray("transactions")) remove(t.getAsJsonObject().getAsJsonArray("files"), "fi", id);
                new File(root, "files/" + id).delete();
                return response(0, 0, "ok");
            }
            case "reboot": return response(0, 0, "rebooting");
            case "shutdown": return response(0, 0, "shutting down");
            case "usb/drives": {
                JsonArray drives = new JsonArray();
                File[] dirs = new File(root, "drives").listFiles(File::isDirectory);
                char dev = 'b';
                if (dirs != null) for (File d : dirs) drives.add(drive(d, "/dev/sd" + (dev++) + "1"));
                return response(0, 0, gson.toJson(drives));
            }
            case "db/backup": {
                File drive = new File(root, "drives/" + str(req, "label"));
                File bak = new File(drive, "spc-" + System.currentTimeMillis() + ".bak");
                save();
                Files.copy(new File(root, "db.json").toPath(), bak.toPath());
                JsonObject b = new JsonObject();
                b.addProperty("filename", bak.getName());
                b.addProperty("md5", md5(Files.readAllBytes(bak.toPath())));
                b.addProperty("length", bak.length());
                b.addProperty("label", drive.getName());
                b.addProperty("uuid", drive.getName());
                return response(0, 0, gson.toJson(b));
            }
            case "db/restore": {
                File drive = new File(root, "drives/" + str(req, "label"));
                File bak = null;
                if (req.has("files") && req.get("files").isJsonArray() && req.getAsJsonArray("files").size() > 0)
                    bak = new File(drive, str(req.getAsJsonArray("files").get(0).getAsJsonObject(), "name"));
                else for (File f : drive.listFiles()) if (f.getName().endsWith(".bak") && (bak == null || f.getName().compareTo(bak.getName()) > 0)) bak = f;
                if (bak == null || !bak.exists()) return response(0, 1, "no backup on " + drive.getName());
                db = JsonParser.parseString(new String(Files.readAllBytes(bak.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
                return response(0, 0, "restored " + bak.getName());
            }
            default: throw new IllegalArgumentException("unknown path " + path);
        }
    }

    private JsonObject loginReply(JsonObject req, JsonObject user)
    {
        JsonObject r = new JsonObject();
        r.addProperty("db_guid", getDbGuid());
        r.addProperty("id", user.get("id").getAsInt());
        r.addProperty("name", str(user, "name"));
        r.addProperty("pwd", str(user, "pwd"));
        r.addProperty("locale", str(req, "locale"));
        r.addProperty("role_id", user.get("role_id").getAsInt());
        r.addProperty("role_task_flag", user.get("role_task_flag").getAsLong());
        r.addProperty("message", "");
        r.addProperty("jsonPrivacyTypes", "[{\"privacy_type_id\":2001,\"privacy_type_name\":\"Public\"},{\"privacy_type_id\":2002,\"privacy_type_name\":\"Private\"},{\"privacy_type_id\":2003,\"privacy_type_name\":\"User groups\"}]");
        r.addProperty("selected_file_privacy_type_id", 2002);
        r.addProperty("jsonRoles", "[{\"role_id\":1,\"role_name\":\"Administrator\",\"role_code\":\"A\",\"role_task_flag\":0},{\"role_id\":2,\"role_name\":\"User\",\"role_code\":\"U\",\"role_task_flag\":0}]");
        r.addProperty("jsonTasks", "[]");
        r.addProperty("jsonCurrencies", "[]");
        r.addProperty("jsonCategoryTypes", "[{\"category_type_id\":303,\"category_type_name\":\"Text\",\"value_object\":{\"v\":\"\"}},{\"category_type_id\":308,\"category_type_name\":\"Integer\",\"value_object\":{\"v\":\"0\"}}]");
        JsonArray users = new JsonArray();
        for (JsonElement u : db.getAsJsonArray("users")) {
            JsonObject o = u.getAsJsonObject(), v = new JsonObject();
            v.add("user_id", o.get("id"));
            v.add("user_name", o.get("name"));
            v.add("role_id", o.get("role_id"));
            v.add("role_name", o.get("role_name"));
            v.add("user_task_ids", new JsonArray());
            users.add(v);
        }
        r.addProperty("jsonUsers", gson.toJson(users));
        JsonArray groups = new JsonArray();
        for (JsonElement g : db.getAsJsonArray("user_groups")) {
            JsonObject o = g.getAsJsonObject(), v = new JsonObject();
            for (String k : new String[] {"user_group_id", "user_group_name", "privacy_type_id", "privacy_type_name"}) v.add(k, o.get(k));
            groups.add(v);
        }
        r.addProperty("jsonUserGroups", gson.toJson(groups));
        JsonArray cats = new JsonArray();
        for (JsonElement c : db.getAsJsonArray("categories")) {
            JsonObject o = c.getAsJsonObject(), v = new JsonObject();
            for (String k : new String[] {"category_id", "category_name", "type_id", "type_name", "privacy_type_id", "privacy_type_name"}) v.add(k, o.get(k));
            JsonElement value = o.get("value_object");
            if ((value == null || value.isJsonNull()) && !str(o, "category_value").isEmpty()) value = JsonParser.parseString(str(o, "category_value"));
            v.add("category_value", value);
            cats.add(v);
        }
        r.addProperty("jsonCategories", gson.toJson(cats));
        JsonArray cgs = new JsonArray();
        for (JsonElement c : db.getAsJsonArray("category_groups")) {
            JsonObject o = c.getAsJsonObject(), v = new JsonObject();
            for (String k : new String[] {"category_group_id", "category_group_name", "privacy_type_id", "privacy_type_name"}) v.add(k, o.get(k));
            JsonArray values = new JsonArray();
            if (o.get("category_group_value") != null && o.get("category_group_value").isJsonArray())
                for (JsonElement cb : o.getAsJsonArray("category_group_value")) {
                    JsonObject cbo = cb.getAsJsonObject(), w = new JsonObject();
                    w.add("category_id", cbo.get("category_id"));
                    w.add("category_type_id", cbo.get("type_id"));
                    w.add("category_name", cbo.get("category_name"));
                    values.add(w);
                }
            v.add("category_group_value", values);
            cgs.add(v);
        }
        r.addProperty("jsonCategoryGroups", gson.toJson(cgs));
        return r;
    }

    private JsonObject add(String list, String idKey, JsonObject req)
    {
        req.remove("login");
        req.addProperty(idKey, nextId());
        db.getAsJsonArray(list).add(req);
        return req;
    }

    private JsonObject update(String list, String idKey, JsonObject req)
    {
        req.remove("login");
        JsonArray a = db.getAsJsonArray(list);
        for (int i = 0; i < a.size(); i++)
            if (a.get(i).getAsJsonObject().get(idKey).getAsInt() == req.get(idKey).getAsInt()) {
                a.set(i, req);
                return req;
            }
        throw new IllegalArgumentException("no " + idKey + " " + req.get(idKey));
    }

    private JsonObject delete(String list, String idKey, JsonObject req)
    {
        req.remove("login");
        if (!remove(db.getAsJsonArray(list), idKey, req.get(idKey).getAsInt()))
            throw new IllegalArgumentException("no " + idKey + " " + req.get(idKey));
        return req;
    }

    private static boolean remove(JsonArray a, String idKey, int id)
    {
        for (int i = 0; i < a.size(); i++)
            if (a.get(i).getAsJsonObject().get(idKey).getAsInt() == id) {
                a.remove(i);
                return true;
            }
        return false;
    }

    private JsonObject userRequest(String path, JsonObject req)
    {
        JsonArray users = db.getAsJsonArray("users");
        JsonObject u = null;
        if (path.equals("user/add")) {
            u = new JsonObject();
            u.addProperty("id", nextId());
            users.add(u);
        } else {
            for (JsonElement e : users) if (e.getAsJsonObject().get("id").getAsInt() == req.get("id").getAsInt()) u = e.getAsJsonObject();
            if (u == null) throw new IllegalArgumentException("no user " + req.get("id"));
            if (path.equals("user/delete")) remove(users, "id", req.get("id").getAsInt());
        }
        if (!path.equals("user/delete")) {
            u.add("name", req.get("name"));
            if (req.has("npwd") && !req.get("npwd").isJsonNull() && !str(req, "npwd").isEmpty()) u.add("pwd", req.get("npwd"));
            else if (path.equals("user/add")) u.add("pwd", req.get("pwd"));
            u.addProperty("role_id", req.has("role_id") && !req.get("role_id").isJsonNull() ? req.get("role_id").getAsInt() : 2);
            u.addProperty("role_name", u.get("role_id").getAsInt() == 1 ? "Administrator" : "User");
            u.addProperty("role_task_flag", req.has("role_task_flag") && !req.get("role_task_flag").isJsonNull() ? req.get("role_task_flag").getAsLong() : 0);
        }
        JsonObject r = req.deepCopy();
        r.add("id", u.get("id"));
        r.add("role_id", u.get("role_id"));
        r.add("role_name", u.get("role_name"));
        r.add("role_task_flag", u.get("role_task_flag"));
        r.addProperty("message", "");
        r.remove("admin_pwd");
        return r;
    }

    /** A stored value {c,t,v/s/y} from a category (UCategoryBase) the app sends. */
    private static JsonObject value(JsonObject cb)
    {
        JsonObject v = new JsonObject();
        v.add("c", cb.get("category_id"));
        v.add("t", cb.get("type_id"));
        JsonElement vo = cb.get("value_object");
        if (vo != null && vo.isJsonObject())
            for (String k : new String[] {"v", "s", "y"}) if (vo.getAsJsonObject().has(k)) v.add(k, vo.getAsJsonObject().get(k));
        int t = cb.get("type_id").getAsInt();
        if (t >= 307 && t <= 309 && v.has("v")) v.addProperty("v", Double.parseDouble(v.get("v").getAsString())); // numbers are stored as numbers
        return v;
    }

    private JsonArray search(JsonObject req)
    {
        String text = req.has("full_text_search") && !req.get("full_text_search").isJsonNull() ? str(req, "full_text_search").toLowerCase() : "";
        JsonArray criteria = req.has("category_group_value") && req.get("category_group_value").isJsonArray() ? req.getAsJsonArray("category_group_value") : new JsonArray();
        JsonArray result = new JsonArray();
        for (JsonElement te : db.getAsJsonArray("transactions")) {
            JsonObject t = te.getAsJsonObject();
            boolean match = true;
            for (JsonElement ce : criteria) {
                JsonObject want = value(ce.getAsJsonObject());
                boolean found = false;
                for (JsonElement ve : t.getAsJsonArray("values")) {
                    JsonObject have = ve.getAsJsonObject();
                    if (have.get("c").getAsInt() != want.get("c").getAsInt()) continue;
                    found = !want.has("v") || (have.has("v") && have.get("v").getAsString().toLowerCase().contains(want.get("v").getAsString().toLowerCase()));
                    if (found) break;
                }
                match &= found;
            }
            if (!text.isEmpty()) {
                boolean found = false;
                for (JsonElement ve : t.getAsJsonArray("values"))
                    found |= ve.getAsJsonObject().has("v") && ve.getAsJsonObject().get("v").getAsString().toLowerCase().contains(text);
                for (JsonElement fe : t.getAsJsonArray("files")) found |= str(fe.getAsJsonObject(), "fn").toLowerCase().contains(text);
                match &= found;
            }
            if (!match || t.getAsJsonArray("files").size() == 0) continue;
            JsonArray description = new JsonArray();
            JsonArray inner = new JsonArray();
            inner.addAll(t.getAsJsonArray("values"));
            inner.addAll(t.getAsJsonArray("files"));
            description.add(inner);
            JsonObject r = new JsonObject();
            r.add("transaction_id", t.get("transaction_id"));
            r.addProperty("file_count", t.getAsJsonArray("files").size());
            r.add("locale", t.get("locale"));
            r.addProperty("jsonDescription", gson.toJson(description));
            result.add(r);
        }
        return result;
    }

    private JsonObject transaction(int id)
    {
        for (JsonElement te : db.getAsJsonArray("transactions"))
            if (te.getAsJsonObject().get("transaction_id").getAsInt() == id) return te.getAsJsonObject();
        throw new IllegalArgumentException("no transaction " + id);
    }

    private JsonObject searchUpdate(JsonObject req)
    {
        int id = req.get("transaction_id").getAsInt();
        JsonArray values = transaction(id).getAsJsonArray("values");
        for (String op : new String[] {"cats2del", "cats2upd", "cats2add"}) {
            if (!req.has(op) || !req.get(op).isJsonArray()) continue;
            for (JsonElement ce : req.getAsJsonArray(op)) {
                JsonObject v = value(ce.getAsJsonObject());
                if (!op.equals("cats2add")) remove(values, "c", v.get("c").getAsInt());
                if (!op.equals("cats2del")) values.add(v);
            }
        }
        return response(id, 0, "ok");
    }

    private Object multipart(String path, Map<String, Object> parts, JsonObject login) throws Exception
    {
        @SuppressWarnings("unchecked") List<Object[]> files = (List<Object[]>) parts.get("file");
        if (path.equals("file/updateprivacy")) {
            for (JsonElement pe : JsonParser.parseString((String) parts.get("files")).getAsJsonArray()) {
                JsonObject p = pe.getAsJsonObject();
                for (JsonElement fe : transaction(p.get("transaction_id").getAsInt()).getAsJsonArray("files"))
                    if (fe.getAsJsonObject().get("fi").getAsInt() == p.get("file_id").getAsInt()) fe.getAsJsonObject().add("pi", p.get("privacy_type_id"));
            }
            save();
            return response(0, 0, "ok");
        }
        JsonArray md5s = JsonParser.parseString((String) parts.get("filesmd5")).getAsJsonArray();
        if (files == null || files.size() != md5s.size()) return response(0, 1, "file count does not match filesmd5");
        for (int i = 0; i < files.size(); i++)
            if (!md5((byte[]) files.get(i)[1]).equalsIgnoreCase(str(md5s.get(i).getAsJsonObject(), "md5")))
                return response(0, 2, "md5 mismatch: " + files.get(i)[0]);
        if (path.equals("update")) {
            String what = (String) parts.get("update_ws_or_db");
            File dir = new File(root, "update");
            dir.mkdirs();
            String name = (String) parts.get(what.equals("WS") ? "update_ws_trg_name" : "update_db_trg_name");
            Files.write(new File(dir, name).toPath(), (byte[]) files.get(0)[1]);
            return response(0, 0, what + " updated with " + name);
        }
        if (!path.equals("file/add")) throw new IllegalArgumentException("unknown path " + path);
        int tid = parts.containsKey("transaction_id") ? Integer.parseInt(((String) parts.get("transaction_id")).trim()) : 0;
        JsonObject t;
        if (tid == 0) {
            t = new JsonObject();
            tid = nextId();
            t.addProperty("transaction_id", tid);
            t.add("locale", login.get("locale"));
            JsonArray values = new JsonArray();
            JsonElement cats = JsonParser.parseString((String) parts.get("categories"));
            if (cats.isJsonArray()) for (JsonElement ce : cats.getAsJsonArray()) values.add(value(ce.getAsJsonObject()));
            t.add("values", values);
            t.add("files", new JsonArray());
            db.getAsJsonArray("transactions").add(t);
        } else {
            t = transaction(tid);
        }
        JsonObject privacy = JsonParser.parseString((String) parts.get("file_privacy")).getAsJsonObject();
        JsonArray added = new JsonArray();
        for (int i = 0; i < files.size(); i++) {
            int fi = nextId();
            byte[] bytes = (byte[]) files.get(i)[1];
            Files.write(new File(root, "files/" + fi).toPath(), bytes);
            JsonObject f = new JsonObject();
            f.addProperty("fn", (String) files.get(i)[0]);
            f.addProperty("l", bytes.length);
            f.addProperty("fi", fi);
            f.addProperty("m5", md5(bytes));
            f.add("pi", privacy.get("privacy_type_id"));
            f.addProperty("ti", tid);
            t.getAsJsonArray("files").add(f);
            JsonObject a = new JsonObject();
            a.addProperty("file_id", fi);
            a.addProperty("md5", md5(bytes));
            added.add(a);
        }
        save();
        boolean newTransaction = !parts.containsKey("transaction_id") || Integer.parseInt(((String) parts.get("transaction_id")).trim()) == 0;
        return response(tid, 0, newTransaction ? "ok" : gson.toJson(added));
    }

    private JsonObject drive(File d, String dev)
    {
        JsonObject o = new JsonObject();
        o.addProperty("dev", dev);
        o.addProperty("label", d.getName());
        o.addProperty("uuid", d.getName());
        o.addProperty("type", "vfat");
        o.addProperty("partition_uuid", d.getName());
        o.addProperty("path", d.getPath());
        JsonArray folders = new JsonArray(), files = new JsonArray();
        for (File f : d.listFiles()) {
            JsonObject e = new JsonObject();
            e.addProperty("name", f.getName());
            e.addProperty("length", f.length());
            e.addProperty("folder", f.isDirectory());
            (f.isDirectory() ? folders : files).add(e);
        }
        o.add("folders", folders);
        o.add("files", files);
        return o;
    }

    private static JsonObject response(int transactionId, int errorId, String message)
    {
        JsonObject r = new JsonObject();
        r.addProperty("transaction_id", transactionId);
        r.addProperty("error_id", errorId);
        r.addProperty("error_message", message);
        return r;
    }

    /** Text parts by name; the "file" parts as a list of {file name, bytes}. */
    private static Map<String, Object> parseMultipart(byte[] body, String boundary)
    {
        Map<String, Object> parts = new LinkedHashMap<>();
        List<Object[]> files = new ArrayList<>();
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, delim, headerEnd);
            String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            int end = next - 2;
            if (end >= 2 && body[end - 2] == '\r' && body[end - 1] == '\n') end -= 2;
            byte[] data = java.util.Arrays.copyOfRange(body, headerEnd + 4, Math.max(headerEnd + 4, end));
            String name = between(headers, "name=\"");
            String fileName = headers.contains("filename=\"") ? between(headers, "filename=\"") : null;
            if (fileName != null) files.add(new Object[] {fileName, data});
            else parts.put(name, new String(data, StandardCharsets.UTF_8));
            pos = next;
        }
        if (!files.isEmpty()) parts.put("file", files);
        return parts;
    }

    private static String between(String s, String start)
    {
        int a = s.indexOf(start) + start.length();
        return s.substring(a, s.indexOf('"', a));
    }

    private static int indexOf(byte[] a, byte[] b, int from)
    {
        outer:
        for (int i = Math.max(from, 0); i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) if (a[i + j] != b[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static String str(JsonObject o, String k)
    {
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : "";
    }

    static String md5(byte[] bytes) throws Exception
    {
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
    }

    private static byte[] readAll(InputStream in) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[65536];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void reply(HttpExchange ex, int code, byte[] body) throws IOException
    {
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        OutputStream os = ex.getResponseBody();
        os.write(body);
        os.close();
    }
}
