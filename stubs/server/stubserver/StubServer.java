/*
 * StubServer: a stand-in for the app's backend, for runs and tests. It is not the real backend: a
 * small working server (JDK HttpServer + Gson) bound to 127.0.0.1 that keeps all state in memory,
 * seeded from the plain data file stubs/server/data.json (the system property stub.data overrides
 * the path). Image paths are served from the placeholder PNGs in stubs/server/img (picked by the
 * path's hash) or from uploaded files. The SMS stand-in prints "SMS to <phone>: <code>" to stdout.
 *
 * Start it from the repository root (it reads stubs/server/data.json relative to the working dir):
 *   mvn -q test-compile
 *   java -cp target/test-classes:<gson jar> stubserver.StubServer [port]     (default port 8080)
 * then run the app with http.proxyHost=127.0.0.1 and http.proxyPort=<port>, so that requests for
 * http://www.app.example/<Servlet>?code=.. reach this server. Demo user: 13800000000 / 123456.
 *
 * Free codes this server added for the screens the app's first commit lacks:
 *   UserAccountServlet 2  login (telephone, password) -> data User, top-level username
 *   UserAccountServlet 3  change login password (uid, oldPassword, newPassword)
 *   HomeServlet 1         home's hot shops (cityId, area ("全城" or empty = whole city), page) -> data [Shop]
 *   MypronServlet 6       one order (uid, orderId) -> data Order
 *   MypronServlet 8       pay records (uid) -> data [OrderList] with status != "0"
 *   MypronServlet 14      feedback (uid, content)
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Clock;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class StubServer {
	private static final int PAGE_SIZE = 10;
	private static final String WHOLE_CITY = "全城";
	/** Fields the app passes through Utils.encode before NetRequest encodes them again. */
	private static final Set<String> TWICE_ENCODED = Set.of("shopname", "username", "city", "area", "address",
			"orderLiuyan", "content");
	private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
	private static final DateTimeFormatter ORDER_ID = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
	private static final DateTimeFormatter ORDER_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

	// The shapes of data.json
	static class Data {
		List<CityRec> cities;
		Map<String, List<String>> areas;
		List<ShopRec> shops;
		List<UserRec> users;
		List<AddressRec> addresses;
	}

	static class CityRec {
		String cityId, cityName, chars;
		boolean hot;
	}

	static class ShopRec {
		String id, cityId, name, area, district, titleImg, icons, up_price, zensong, phone, address;
		int type, count, comment, open, close;
		float stars;
		double lat, lng;
		List<String> images;
		List<FoodTypeRec> foodTypes;
		List<FoodRec> foods;
	}

	static class FoodTypeRec {
		int foodType_class;
		String foodType;
	}

	static class FoodRec {
		long foodId;
		String foodName, imgpath, introduction;
		float price, grade;
		int sales, foodType_class, comment;
	}

	static class UserRec {
		String u_id, user_id, telephone, password, username, intergral, balance, uImg, payPassword;
		List<String> favorites;
	}

	/** Serialized as is: its fields are the app's Address bean. */
	static class AddressRec {
		long id, u_id;
		String user_name, address, telephone, city, area;
		int defaultAddress;
	}

	static class OrderRec {
		String orderId, uid, shopId, orderPrice, telephone, username, address, kq_money, orderCount, discount,
				dealId, status, orderTime, serverTime, orderLiuyan;
		List<Map<String, Object>> foodmessage;
	}

	/** A refusal, replied as {"code": code, "message": message}. */
	static class Refusal extends RuntimeException {
		final String code;

		Refusal(String code, String message) {
			super(message);
			this.code = code;
		}
	}

	private final Clock clock;
	private final HttpServer server;
	private final ExecutorService pool = Executors.newFixedThreadPool(4);
	private final Path imgDir;
	private final List<Path> placeholders;
	private final Data data;
	private final List<OrderRec> orders = new ArrayList<>();
	private final Map<String, String> smsCodes = new HashMap<>();
	private final Map<String, byte[]> uploads = new HashMap<>();
	private final List<String> feedback = new ArrayList<>();
	private final List<String> received = new ArrayList<>();
	private final Random random = new Random();
	private long nextAddressId;
	private int orderSeq;
	private int uploadSeq;

	public StubServer(int port) {
		this(port, Clock.systemDefaultZone());
	}

	public StubServer(int port, Clock clock) {
		this.clock = clock;
		Path file = Paths.get(System.getProperty("stub.data", "stubs/server/data.json")).toAbsolutePath();
		imgDir = file.getParent().resolve("img");
		try (Stream<Path> files = Files.list(imgDir)) {
			data = GSON.fromJson(Files.readString(file, StandardCharsets.UTF_8), Data.class);
			placeholders = files.filter(f -> f.toString().endsWith(".png")).sorted().collect(Collectors.toList());
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		for (UserRec u : data.users) {
			if (u.favorites == null) u.favorites = new ArrayList<>();
			if (u.payPassword == null) u.payPassword = "";
		}
		nextAddressId = data.addresses.stream().mapToLong(a -> a.id).max().orElse(0) + 1;
		server.createContext("/", this::handle);
		server.setExecutor(pool);
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
		pool.shutdownNow();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** The last SMS code sent to this phone, or null. */
	public synchronized String lastCode(String phone) {
		return smsCodes.get(phone);
	}

	/** The feedback received so far, as "uid: text" lines. */
	public synchronized List<String> feedback() {
		return new ArrayList<>(feedback);
	}

	/** The calls received so far, as "METHOD Servlet?query" lines (a POST's form is not in them). */
	public synchronized List<String> received() {
		return new ArrayList<>(received);
	}

	public static void main(String[] args) {
		StubServer server = new StubServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		server.start();
		System.out.println("Stub server listening on 127.0.0.1:" + server.getPort());
		System.out.println("demo user: 13800000000 / 123456");
	}

	// ---- HTTP ----

	private void handle(HttpExchange ex) throws IOException {
		try (ex) {
			// Through the app's proxy setting the request URI is absolute; only its path and query count.
			String path = ex.getRequestURI().getRawPath();
			String name = path.startsWith("/") ? path.substring(1) : path;
			if (name.contains(".")) {
				serveFile(ex, name);
				return;
			}
			Map<String, String> p = new HashMap<>();
			Map<String, byte[]> files = new HashMap<>();
			parseForm(ex.getRequestURI().getRawQuery(), p);
			byte[] body = ex.getRequestBody().readAllBytes();
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			if (type != null && type.startsWith("multipart/form-data")) {
				parseMultipart(body, type, p, files);
			} else {
				parseForm(new String(body, StandardCharsets.UTF_8), p);
			}
			for (String key : TWICE_ENCODED) {
				if (p.containsKey(key)) p.put(key, decode(p.get(key)));
			}
			String code = p.getOrDefault("code", "");
			Map<String, Object> reply = new LinkedHashMap<>();
			reply.put("code", "200");
			reply.put("message", "成功");
			try {
				synchronized (this) {
					received.add(ex.getRequestMethod() + " " + name + "?" + ex.getRequestURI().getRawQuery());
					dispatch(name, code, p, files, reply);
				}
			} catch (Refusal r) {
				reply.clear();
				reply.put("code", r.code);
				reply.put("message", r.getMessage());
			} catch (RuntimeException e) {
				reply.clear();
				reply.put("code", "400");
				reply.put("message", "参数错误: " + e.getMessage());
			}
			System.out.println(ex.getRequestMethod() + " " + name + " code=" + code + " -> " + reply.get("code")
					+ " " + reply.get("message"));
			send(ex, "application/json; charset=UTF-8", GSON.toJson(reply).getBytes(StandardCharsets.UTF_8));
		}
	}

	private void serveFile(HttpExchange ex, String name) throws IOException {
		byte[] bytes;
		synchronized (this) {
			bytes = uploads.get(name);
		}
		String type = name.endsWith(".png") ? "image/png" : "image/jpeg";
		if (bytes == null) {
			Path own = imgDir.resolve(name.substring(name.lastIndexOf('/') + 1));
			boolean isOwn = name.equals("img/" + own.getFileName()) && Files.isRegularFile(own);
			bytes = Files.readAllBytes(isOwn ? own
					: placeholders.get(Math.floorMod(name.hashCode(), placeholders.size())));
			type = "image/png";
		}
		send(ex, type, bytes);
	}

	private static void send(HttpExchange ex, String type, byte[] bytes) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(200, bytes.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(bytes);
		}
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return s;
		}
	}

	private static void parseForm(String s, Map<String, String> p) {
		if (s == null || s.isEmpty()) return;
		for (String pair : s.split("&")) {
			if (pair.isEmpty()) continue;
			int i = pair.indexOf('=');
			p.put(decode(i < 0 ? pair : pair.substring(0, i)), i < 0 ? "" : decode(pair.substring(i + 1)));
		}
	}

	/** Text fields go to p, file fields (with a filename) to files. */
	private static void parseMultipart(byte[] body, String type, Map<String, String> p, Map<String, byte[]> files) {
		Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
		if (!m.find()) return;
		byte[] delim = ("--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1);
		byte[] headEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length + 2; // skip the CRLF (or the closing "--")
			int next = indexOf(body, delim, start);
			int head = indexOf(body, headEnd, start);
			if (next < 0 || head < 0 || head > next) break;
			String headers = new String(body, start, head - start, StandardCharsets.UTF_8);
			byte[] content = Arrays.copyOfRange(body, head + 4, next - 2);
			String field = attr(headers, "[;\\s]name"), filename = attr(headers, "filename");
			if (field != null && filename != null) files.put(field, content);
			else if (field != null) p.put(field, new String(content, StandardCharsets.UTF_8));
			pos = next;
		}
	}

	private static String attr(String headers, String key) {
		Matcher m = Pattern.compile(key + "=\"([^\"]*)\"").matcher(headers);
		return m.find() ? m.group(1) : null;
	}

	private static int indexOf(byte[] data, byte[] needle, int from) {
		outer:
		for (int i = Math.max(from, 0); i <= data.length - needle.length; i++) {
			for (int j = 0; j < needle.length; j++) {
				if (data[i + j] != needle[j]) continue outer;
			}
			return i;
		}
		return -1;
	}

	// ---- Calls ----

	private void dispatch(String servlet, String code, Map<String, String> p, Map<String, byte[]> files,
			Map<String, Object> r) {
		if (servlet.equals("UpImageServlet")) {
			upload(p, files, r);
			return;
		}
		switch (servlet + " " + code) {
		case "HomeServlet 1": {
			String area = p.getOrDefault("area", "");
			boolean whole = area.isEmpty() || area.equals(WHOLE_CITY);
			r.put("data", page(shopList(cityShops(p, s -> whole || s.area.equals(area))), p));
			break;
		}
		case "HomeServlet 2": {
			List<ShopRec> shops = cityShops(p, s -> true);
			Set<String> words = new LinkedHashSet<>();
			shops.stream().limit(4).forEach(s -> words.add(s.name));
			shops.stream().flatMap(s -> s.foods.stream()).sorted(Comparator.comparingInt(f -> -f.sales))
					.forEach(f -> words.add(f.foodName));
			r.put("data", words.stream().limit(8).collect(Collectors.toList()));
			break;
		}
		case "HomeServlet 3": {
			String text = req(p, "shopname");
			List<ShopRec> shops = cityShops(p, s -> true);
			Set<String> names = new LinkedHashSet<>();
			shops.stream().filter(s -> s.name.contains(text)).forEach(s -> names.add(s.name));
			shops.stream().flatMap(s -> s.foods.stream()).filter(f -> f.foodName.contains(text))
					.forEach(f -> names.add(f.foodName));
			r.put("data", page(new ArrayList<>(names), p));
			break;
		}
		case "HomeServlet 4": {
			String text = req(p, "shopname");
			r.put("data", page(shopList(cityShops(p, s -> s.name.contains(text)
					|| s.foods.stream().anyMatch(f -> f.foodName.contains(text)))), p));
			break;
		}
		case "HomeServlet 5": {
			List<String> areas = data.areas.get(req(p, "cityId"));
			if (areas == null) throw new Refusal("404", "未知城市");
			r.put("data", areas);
			break;
		}
		case "HomeServlet 6":
			r.put("data1", pageNo(p) == 1 ? cityList(data.cities.stream().filter(c -> c.hot)) : List.of());
			r.put("data2", page(cityList(data.cities.stream()), p));
			break;
		case "ClassifyServlet 1": {
			int type = Integer.parseInt(req(p, "shopType"));
			r.put("data", page(shopList(cityShops(p, s -> s.type == type)), p));
			break;
		}
		case "ShopDetailServlet 1": {
			ShopRec s = shop(req(p, "waimaiId"));
			UserRec u = findUser(p.get("uid"));
			r.put("data1", List.of(shopDetail(s, u != null && u.favorites.contains(s.id))));
			r.put("data2", s.foodTypes);
			r.put("data3", s.foods.stream().map(f -> map("foodId", f.foodId, "foodName", f.foodName, "sales", f.sales,
					"price", f.price, "grade", f.grade, "foodType_class", f.foodType_class)).collect(Collectors.toList()));
			break;
		}
		case "ShopDetailServlet 2": {
			long id = Long.parseLong(req(p, "foodId"));
			for (ShopRec s : data.shops) {
				for (FoodRec f : s.foods) {
					if (f.foodId != id) continue;
					r.put("data", List.of(map("shop_id", s.id, "foodId", f.foodId, "foodName", f.foodName, "sales",
							f.sales, "price", (int) f.price, "grade", f.grade, "imgpath", f.imgpath, "foodType_class",
							f.foodType_class, "comment", f.comment, "introduction", f.introduction)));
					return;
				}
			}
			throw new Refusal("404", "美食不存在");
		}
		case "ShopDetailServlet 3":
			r.put("data1", arrivalTimes(shop(req(p, "shopId"))));
			break;
		case "ShopDetailServlet 4":
			r.put("data1", addresses(user(p)));
			break;
		case "ShopDetailServlet 5":
			r.put("data", fillAddress(address(user(p), p.get("id")), p));
			break;
		case "ShopDetailServlet 6": {
			UserRec u = user(p);
			AddressRec a = address(u, p.get("id"));
			data.addresses.remove(a);
			List<AddressRec> rest = addresses(u);
			if (a.defaultAddress == 1 && !rest.isEmpty()) rest.get(0).defaultAddress = 1;
			break;
		}
		case "ShopDetailServlet 7": {
			UserRec u = user(p);
			AddressRec a = new AddressRec();
			a.u_id = Long.parseLong(u.u_id);
			fillAddress(a, p);
			a.id = nextAddressId++;
			a.defaultAddress = addresses(u).isEmpty() ? 1 : 0;
			data.addresses.add(a);
			r.put("data", a);
			break;
		}
		case "ShopDetailServlet 8": {
			UserRec u = user(p);
			AddressRec chosen = address(u, p.get("id"));
			for (AddressRec a : addresses(u)) a.defaultAddress = a == chosen ? 1 : 0;
			break;
		}
		case "ShopDetailServlet 9":
			r.put("data", orderJson(newOrder(p, "5")));
			break;
		case "ShopDetailServlet 11": {
			OrderRec o = newOrder(p, "0");
			double fee = Double.parseDouble(o.orderPrice) - Double.parseDouble(o.discount);
			r.put("data", map("orderId", o.orderId, "subject", shop(o.shopId).name,
					"body", o.foodmessage.stream().map(i -> (String) i.get("foodName")).collect(Collectors.joining("、")),
					"total_fee", String.format("%.2f", fee), "out_trade_no", o.orderId));
			break;
		}
		case "ShopDetailServlet 10": {
			ShopRec s = shop(req(p, "waimaiId"));
			r.put("shopName", s.name);
			r.put("district", s.district);
			r.put("data", s.images == null ? List.of() : s.images);
			break;
		}
		case "MypronServlet 1": {
			UserRec u = user(p);
			r.put("data", page(shopList(u.favorites.stream().map(this::shop).collect(Collectors.toList())), p));
			break;
		}
		case "MypronServlet 2": {
			UserRec u = user(p);
			ShopRec s = shop(req(p, "waimaiId"));
			if (!u.favorites.contains(s.id)) u.favorites.add(s.id);
			r.put("message", "收藏成功");
			break;
		}
		case "MypronServlet 3":
			user(p).favorites.remove(shop(req(p, "waimaiId")).id);
			r.put("message", "已取消收藏");
			break;
		case "MypronServlet 5":
			r.put("data", orderLists(user(p), o -> true));
			break;
		case "MypronServlet 6":
			r.put("data", orderJson(order(user(p), p.get("orderId"))));
			break;
		case "MypronServlet 7":
			user(p).username = req(p, "username");
			break;
		case "MypronServlet 8":
			r.put("data", orderLists(user(p), o -> !"0".equals(o.status)));
			break;
		case "MypronServlet 9": {
			UserRec u = user(p);
			if (u.payPassword.isEmpty() || !u.payPassword.equals(p.get("oldPay"))) {
				throw new Refusal("400", "支付密码错误");
			}
			break;
		}
		case "MypronServlet 10":
			user(p).payPassword = req(p, "newPay");
			break;
		case "MypronServlet 11":
			r.put("data", user(p).payPassword.isEmpty());
			break;
		case "MypronServlet 12":
			checkCode(req(p, "telephone"), p.get("vcode"));
			break;
		case "MypronServlet 13": {
			UserRec u = user(p);
			if (!u.telephone.equals(p.get("oldTelephone"))) throw new Refusal("400", "原手机号不正确");
			changePhone(u, p);
			break;
		}
		case "MypronServlet 17":
			changePhone(user(p), p);
			break;
		case "MypronServlet 14": {
			UserRec u = user(p);
			String content = p.getOrDefault("content", "");
			if (content.trim().isEmpty()) throw new Refusal("400", "反馈内容不能为空");
			feedback.add(u.u_id + ": " + content);
			System.out.println("Feedback from user " + u.u_id + ": " + content);
			break;
		}
		case "MypronServlet 16":
			orders.remove(order(user(p), p.get("orderId")));
			break;
		case "UserAccountServlet 1":
		case "UserAccountServlet 4": {
			String phone = req(p, "telephone");
			String sms = Integer.toString(1000 + random.nextInt(9000));
			smsCodes.put(phone, sms);
			System.out.println("SMS to " + phone + ": " + sms);
			r.put("message", "验证码已发送");
			break;
		}
		case "UserAccountServlet 2": {
			String phone = p.getOrDefault("telephone", ""), password = p.getOrDefault("password", "");
			UserRec u = data.users.stream().filter(x -> x.telephone.equals(phone) && x.password.equals(password))
					.findFirst().orElseThrow(() -> new Refusal("400", "手机号或密码错误"));
			r.put("data", map("user_id", u.user_id, "telephone", u.telephone, "u_id", u.u_id, "intergral", u.intergral,
					"balance", u.balance, "uImg", u.uImg));
			r.put("username", u.username);
			break;
		}
		case "UserAccountServlet 3": {
			UserRec u = user(p);
			if (!u.password.equals(p.get("oldPassword"))) throw new Refusal("400", "原密码错误");
			u.password = req(p, "newPassword");
			break;
		}
		default:
			throw new Refusal("404", "未知的请求: " + servlet + " code=" + code);
		}
	}

	private void upload(Map<String, String> p, Map<String, byte[]> files, Map<String, Object> r) {
		req(p, "uid");
		UserRec u = user(p);
		byte[] image = files.get("images");
		if (image == null || image.length == 0) {
			// The form call (uid, logoUrl) only records a path the app already has.
			String logoUrl = p.get("logoUrl");
			if (logoUrl == null || logoUrl.isEmpty()) throw new Refusal("400", "缺少图片文件");
			u.uImg = logoUrl;
			return;
		}
		String path = "upload/avatar_" + (++uploadSeq) + ".jpg";
		uploads.put(path, image);
		u.uImg = path;
		r.put("message", "上传成功");
		r.put("imagePath", path);
	}

	// ---- Helpers ----

	private static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	private static String req(Map<String, String> p, String key) {
		String v = p.get(key);
		if (v == null || v.trim().isEmpty()) throw new Refusal("400", "缺少参数: " + key);
		return v;
	}

	private static int pageNo(Map<String, String> p) {
		String v = p.get("page");
		return v == null || v.isEmpty() ? 1 : Math.max(1, Integer.parseInt(v));
	}

	private static <T> List<T> page(List<T> list, Map<String, String> p) {
		int from = (pageNo(p) - 1) * PAGE_SIZE;
		return from >= list.size() ? List.of() : new ArrayList<>(list.subList(from, Math.min(list.size(), from + PAGE_SIZE)));
	}

	private LocalDateTime now() {
		return LocalDateTime.ofInstant(clock.instant(), ZoneId.systemDefault());
	}

	private UserRec findUser(String uid) {
		return data.users.stream().filter(u -> u.u_id.equals(uid)).findFirst().orElse(null);
	}

	/** The user named by uid; refuses when logged out or unknown. */
	private UserRec user(Map<String, String> p) {
		UserRec u = findUser(p.getOrDefault("uid", ""));
		if (u == null) throw new Refusal("403", "请先登录");
		return u;
	}

	private ShopRec shop(String id) {
		return data.shops.stream().filter(s -> s.id.equals(id)).findFirst()
				.orElseThrow(() -> new Refusal("404", "商家不存在"));
	}

	/** The shops of cityId that match, best sellers first. */
	private List<ShopRec> cityShops(Map<String, String> p, Predicate<ShopRec> filter) {
		String city = req(p, "cityId");
		return data.shops.stream().filter(s -> s.cityId.equals(city)).filter(filter)
				.sorted(Comparator.comparingInt(s -> -s.count)).collect(Collectors.toList());
	}

	private static List<Map<String, Object>> shopList(List<ShopRec> shops) {
		return shops.stream().map(s -> map("waimai_id", s.id, "titleImg", s.titleImg, "stars", s.stars, "count", s.count,
				"up_price", s.up_price, "zensong", s.zensong, "up_priceMessage", "起送¥" + s.up_price, "shopname", s.name,
				"icons", s.icons, "service_time", String.format("%02d:00-%02d:00", s.open, s.close),
				"Xzuobiao", String.valueOf(s.lng), "Yzuobiao", String.valueOf(s.lat))).collect(Collectors.toList());
	}

	private static Map<String, Object> shopDetail(ShopRec s, boolean favorite) {
		return map("shop_id", s.id, "titleImg", s.titleImg, "stars", s.stars, "comment", s.comment, "up_price", s.up_price,
				"zensong", s.zensong, "count", s.count, "address", s.address, "phone", s.phone, "service_time", s.close,
				"Xzuobiao", String.valueOf(s.lng), "Yzuobiao", String.valueOf(s.lat), "branch", s.name,
				"waimai_district", s.district, "state", favorite ? 1 : 0, "area", s.area);
	}

	private static List<Map<String, Object>> cityList(Stream<CityRec> cities) {
		return cities.map(c -> map("chars", c.chars, "cityId", c.cityId, "cityName", c.cityName))
				.collect(Collectors.toList());
	}

	/** Every 15 minutes from now rounded up to the quarter plus 30 minutes, up to the closing hour. */
	private List<Map<String, Object>> arrivalTimes(ShopRec s) {
		LocalDateTime now = now();
		int minute = now.getHour() * 60 + now.getMinute() + (now.getSecond() > 0 || now.getNano() > 0 ? 1 : 0);
		List<Map<String, Object>> times = new ArrayList<>();
		long id = 1;
		for (int t = (minute + 14) / 15 * 15 + 30; t <= s.close * 60; t += 15) {
			times.add(map("id", id++, "serverTime", String.format("%02d:%02d", t / 60, t % 60)));
		}
		return times;
	}

	private List<AddressRec> addresses(UserRec u) {
		return data.addresses.stream().filter(a -> Long.toString(a.u_id).equals(u.u_id)).collect(Collectors.toList());
	}

	private AddressRec address(UserRec u, String id) {
		return addresses(u).stream().filter(a -> Long.toString(a.id).equals(id)).findFirst()
				.orElseThrow(() -> new Refusal("404", "地址不存在"));
	}

	private static AddressRec fillAddress(AddressRec a, Map<String, String> p) {
		a.user_name = req(p, "username");
		a.address = req(p, "address");
		a.telephone = req(p, "telephone");
		a.area = req(p, "area");
		a.city = p.getOrDefault("city", a.city == null ? "" : a.city);
		return a;
	}

	private void checkCode(String phone, String code) {
		if (code == null || !code.equals(smsCodes.get(phone))) throw new Refusal("400", "验证码错误");
	}

	private void changePhone(UserRec u, Map<String, String> p) {
		String phone = req(p, "newTelephone");
		checkCode(phone, p.get("vcode"));
		if (data.users.stream().anyMatch(x -> x != u && x.telephone.equals(phone))) {
			throw new Refusal("400", "该手机号已被绑定");
		}
		u.telephone = phone;
		smsCodes.remove(phone);
	}

	/** Orders: code 9 (status "5", cash) and 11 (status "0", waiting for online payment). */
	private OrderRec newOrder(Map<String, String> p, String status) {
		UserRec u = user(p);
		ShopRec s = data.shops.stream().filter(x -> x.id.equals(p.get("shopId"))).findFirst()
				.orElseThrow(() -> new Refusal("400", "商家不存在"));
		AddressRec a = addresses(u).stream().filter(x -> Long.toString(x.id).equals(p.get("id"))).findFirst()
				.orElseThrow(() -> new Refusal("400", "收货地址不存在"));
		List<Map<String, Object>> items = new ArrayList<>();
		try {
			for (JsonElement e : JsonParser.parseString(p.getOrDefault("arr", "")).getAsJsonArray()) {
				JsonObject o = e.getAsJsonObject();
				items.add(map("shopName", decode(str(o, "shopName")), "foodName", decode(str(o, "foodName")),
						"foodCount", str(o, "foodCount"), "foodPrice", str(o, "foodPrice")));
			}
		} catch (RuntimeException e) {
			throw new Refusal("400", "菜品数据格式错误");
		}
		if (items.isEmpty()) throw new Refusal("400", "订单中没有美食");
		LocalDateTime now = now();
		OrderRec o = new OrderRec();
		o.orderId = now.format(ORDER_ID) + String.format("%03d", ++orderSeq);
		o.uid = u.u_id;
		o.shopId = s.id;
		o.orderPrice = req(p, "orderPrice");
		if (!o.orderPrice.matches("\\d+(\\.\\d+)?")) throw new Refusal("400", "订单金额错误");
		o.telephone = a.telephone;
		o.username = a.user_name;
		o.address = a.city + a.area + a.address;
		o.kq_money = p.getOrDefault("kq_money", "0");
		o.orderCount = p.getOrDefault("orderCount", "");
		String discount = p.getOrDefault("discount", "");
		o.discount = "5".equals(status) || discount.isEmpty() ? "0" : discount;
		o.dealId = "";
		o.foodmessage = items;
		o.status = status;
		o.orderTime = now.format(ORDER_TIME);
		o.serverTime = p.getOrDefault("serverTime", "");
		o.orderLiuyan = p.getOrDefault("orderLiuyan", "");
		orders.add(o);
		return o;
	}

	private static String str(JsonObject o, String key) {
		JsonElement e = o.get(key);
		return e == null || e.isJsonNull() ? "" : e.getAsString();
	}

	private OrderRec order(UserRec u, String orderId) {
		return orders.stream().filter(o -> o.uid.equals(u.u_id) && o.orderId.equals(orderId)).findFirst()
				.orElseThrow(() -> new Refusal("404", "订单不存在"));
	}

	private static Map<String, Object> orderJson(OrderRec o) {
		return map("orderId", o.orderId, "orderPrice", o.orderPrice, "telephone", o.telephone, "username", o.username,
				"address", o.address, "kq_money", o.kq_money, "orderCount", o.orderCount, "discount", o.discount,
				"dealId", o.dealId, "foodmessage", o.foodmessage, "status", o.status);
	}

	/** The user's orders that match, newest first, as OrderList rows. */
	private List<Map<String, Object>> orderLists(UserRec u, Predicate<OrderRec> filter) {
		List<Map<String, Object>> list = new ArrayList<>();
		for (int i = orders.size() - 1; i >= 0; i--) {
			OrderRec o = orders.get(i);
			if (!o.uid.equals(u.u_id) || !filter.test(o)) continue;
			ShopRec s = shop(o.shopId);
			list.add(map("orderId", o.orderId, "shop_id", o.shopId, "orderPrice", o.orderPrice, "orderCount",
					o.orderCount, "titleImg", s.titleImg, "branch", s.name, "orderTime", o.orderTime));
		}
		return list;
	}
}
