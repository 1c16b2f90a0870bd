/*
 * Static helpers shared by the screens: view access, dialogs, a GET request and a multipart POST,
 * XML parsing and text extraction, and a usage ping. The start methods run the blocking request on
 * a new thread and pass its result string as msg.obj to the given Handler, whose thread receives
 * it. Both request methods return error text instead of throwing, so callers always get a string
 * and must tell an error from a reply by its content. parseXml and the path lookups return null,
 * and the value lookups return an empty string, instead of throwing.
 */
package com.talvetro.xiangqi_guess;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class Utils {

	public static void setToFullScreen(Activity activity) {
		activity.getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Must be called before the activity sets its content view.
		activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	/**
	 * Blocking GET. The body is decoded as UTF-8 only on status 200; other statuses return the
	 * status line text and exceptions return their toString, so the return type alone does not
	 * tell success from failure.
	 */
	public static String readHttpRequest(String url) {
		HttpGet httpRequest = new HttpGet(url);
		try {
			Log.d("HttpRequest", "Request:" + url);

			// A new client is created for every call.
			HttpResponse httpResponse = new DefaultHttpClient(getTimeoutParams())
					.execute(httpRequest);
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				String result = EntityUtils.toString(httpResponse.getEntity(),
						"UTF-8");
				Log.d("HttpRequest", "Result:" + result);
				return result;
			} else {
				String result = httpResponse.getStatusLine().toString();
				Log.e("HttpRequest", "error:" + result);
				return result;
			}
		} catch (Exception ex) {
			String result = ex.toString();
			Log.e("HttpRequest", "error:" + result);
			return result;
		}
	}

	/**
	 * Values are milliseconds: 5000 gives five seconds both for connecting and for waiting on
	 * data.
	 */
	static HttpParams getTimeoutParams() {
		HttpParams httpParameters = new BasicHttpParams();
		int timeoutConnection = 5000;
		HttpConnectionParams.setConnectionTimeout(httpParameters,
				timeoutConnection);
		int timeoutSocket = 5000;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		return httpParameters;
	}

	/**
	 * Fire-and-forget ping: the query carries the activity's class name, a colon, the label and
	 * the subscriber ID fragment, for example whichui=<class name>:start&imsi=.... The empty
	 * Handler receives the reply and does nothing with it.
	 */
	public static void tellServerUsing(Activity activity, String whichui) {
		String url = "http://chess-site.example/qipucomment/startUsing.php?whichui="
				+ activity.getClass().getName()
				+ ":"
				+ whichui
				+ getImsiPair(activity);
		Utils.startReadHttpRequest(url, new Handler());
	}

	/**
	 * The id must name an EditText in the current layout; any other view fails the cast, and a
	 * missing id gives null.
	 */
	public static String getEditText(Activity activity, int id) {
		EditText editText = (EditText) activity.findViewById(id);
		return editText.getText().toString();
	}

	public static void setEditText(Activity activity, int id, String value) {
		EditText editText = (EditText) activity.findViewById(id);
		editText.setText(value);
	}

	public static void setText(Activity activity, int id, String value) {
		TextView textView = (TextView) activity.findViewById(id);
		textView.setText(value);
	}

	/**
	 * Parses the string's bytes in the platform default charset. Any failure is printed and yields
	 * null rather than an exception. A DOCTYPE declaration makes parsing fail, and so return null,
	 * when the parser supports that feature.
	 */
	public static Document parseXml(String xml) {
		Document document = null;
		try {
			ByteArrayInputStream xmlStream = new ByteArrayInputStream(
					xml.getBytes());
			DocumentBuilder builder = null;
			DocumentBuilderFactory factory = DocumentBuilderFactory
					.newInstance();
			try {
				factory.setFeature(
						"http://apache.org/xml/features/disallow-doctype-decl",
						true);
			} catch (ParserConfigurationException e) {
				// 解析器不支持该特性时忽略
			}
			builder = factory.newDocumentBuilder();
			document = builder.parse(xmlStream);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return document;
	}

	public static String xmlToString(Document d) {
		if (d == null)
			return "";
		return xmlToString(d.getDocumentElement());
	}

	/**
	 * Joins the data of every Text node under n in breadth-first order, using the vector as a
	 * queue that grows while it is scanned. For <a>x<b>y</b>z</a> the result is xzy.
	 */
	public static String xmlToString(Node n) {
		if (n != null) {
			StringBuffer sb = new StringBuffer();
			Vector<Node> nodes = new Vector<Node>();
			nodes.add(n);
			// size() is re-read on each pass, which is what lets the children appended below be
			// visited.
			for (int i = 0; i < nodes.size(); i++) {
				Node node = nodes.elementAt(i);
				appendToStringBuffer(sb, node);
				for (int j = 0; j < node.getChildNodes().getLength(); j++) {
					nodes.add(node.getChildNodes().item(j));
				}
			}
			return sb.toString();
		}
		return "";
	}

	static void appendToStringBuffer(StringBuffer stringBuffer, String v) {
		if (v != null)
			stringBuffer.append(v);
	}

	/**
	 * Elements, comments and other non-text nodes add nothing; CDATA sections are Text nodes, so
	 * their data is included.
	 */
	static void appendToStringBuffer(StringBuffer stringBuffer, Node node) {
		if (node instanceof Text) {
			Text text = (Text) node;
			appendToStringBuffer(stringBuffer, text.getData());
		}
	}

	static void appendToStringBuffer(StringBuffer stringBuffer, Document node) {

	}

	/**
	 * Returns the text content of the XML, or the input itself when parsing fails or the text is
	 * empty. For example, <r>hi</r> gives hi, and plain hello gives hello.
	 */
	public static String xmlToString(String s) {
		String result = xmlToString(parseXml(s));
		result = (result.equals("")) ? s : result;
		return result;
	}

	/**
	 * 启动另外一个Activity
	 */
	public static void startActivity(Activity act, Class cls) {
		Intent intent = new Intent(act, cls);
		act.startActivity(intent);
	}

	/**
	 * 从document中取得一个Node元素，该元素被path定位
	 * 
	 * @param doc
	 * @param path
	 *            node1/node2/node3/node4
	 */
	public static Element getXmlNode(Document doc, String path) {
		if (doc == null)
			return null;
		return getXmlNode(doc.getDocumentElement(), path);
	}

	/**
	 * 从element中取得一个Node元素，该元素被path定位
	 * 
	 * @param baseNode
	 * @param path
	 *            node1/node2/node3/node4
	 */
	public static Element getXmlNode(Element baseNode, String path) {
		// Each path step searches all descendants of the current element and takes the first match
		// in document order. So the root tag is never part of the path: for
		// <reply><result>ok</result></reply>, the path result finds the inner element. A step with
		// no match, or any exception such as a null base, gives null.
		Element node;
		try {
			node = baseNode;
			String[] step = path.split("/");
			for (int i = 0; i < step.length; i++) {
				NodeList newNodes = node.getElementsByTagName(step[i]);
				boolean haveOne = false;
				for (int j = 0; j < newNodes.getLength(); j++) {
					Element newnode = (Element) newNodes.item(j);
					if (newnode != node) {
						node = newnode;
						haveOne = true;
						break;
					}
				}
				if (!haveOne)
					return null;
			}
			return node;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * 从document中取得一个Node元素的值，该元素被path定位
	 * 
	 * @param doc
	 * @param path
	 *            node1/node2/node3/node4
	 */
	public static String getXmlValue(Document doc, String path) {
		// A missing node gives an empty string, never null, so callers may call equals on the
		// result.
		String result = getXmlNodeValue(getXmlNode(doc, path));
		Log.d("xml", path + ":" + result);
		return result;
	}

	/**
	 * 从element中取得一个Node元素的值，该元素被path定位
	 * 
	 * @param baseNode
	 * @param path
	 *            node1/node2/node3/node4
	 */
	public static String getXmlValue(Element baseNode, String path) {
		String result = getXmlNodeValue(getXmlNode(baseNode, path));
		Log.d("xml", path + ":" + result);
		return result;
	}

	/**
	 * Returns the node's joined text from xmlToString, or an empty string for null.
	 */
	public static String getXmlNodeValue(Node node) {
		return node == null ? "" : xmlToString(node);
	}

	/**
	 * Shows the dialog at once and returns it so the caller can dismiss it when the work ends.
	 */
	public static Dialog showMessage(Context context, String content) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		AlertDialog alertDialog = builder.create();
		String title = "提示";
		alertDialog.setTitle(title);
		alertDialog.setMessage(content);
		alertDialog.show();
		return alertDialog;
	}

	/**
	 * Whichever thread owns the Handler runs handleMessage, so one created on the UI thread may
	 * update views. If an exception is thrown inside run, no message is sent.
	 */
	public static void startReadHttpRequest(final String url,
			final Handler handler) {
		new Thread() {
			public void run() {
				try {
					Log.d("http", "url:" + url);
					String result = Utils.readHttpRequest(url);
					Message msg = new Message();
					msg.obj = result;
					handler.sendMessage(msg);
				} catch (Exception e) {

				}
			}
		}.start();
	}

	/**
	 * Opens a system chooser for any openable image; the choice comes back to the activity's
	 * onActivityResult with requestCode.
	 */
	public static void selectLocalImageToImageView(Activity act, int requestCode) {
		Intent i = new Intent(Intent.ACTION_GET_CONTENT);
		i.addCategory(Intent.CATEGORY_OPENABLE);
		// Filter to only show images using the image MIME data type.
		i.setType("image/*");
		act.startActivityForResult(Intent.createChooser(i, "Choose image"),
				requestCode);
	}

	/**
	 * 以multipart/form-data方式上传参数和文件
	 */
	public static String doHttpPost(String actionUrl,
			Map<String, String> params, File[] files) {
		// Builds the multipart body by hand. It writes one part per text parameter, then one part
		// per file under the field name myfile, then the closing boundary. Each file is read fully
		// into memory first. A non-200 status or any exception returns the exception's toString
		// instead of a body.
		try {
			String BOUNDARY = "---------7d4a6d158c9"; // 数据分隔线
			String MULTIPART_FORM_DATA = "multipart/form-data";

			URL url = new URL(actionUrl);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();

			conn.setConnectTimeout(3 * 1000); // 连接超时
			conn.setDoInput(true);// 允许输入
			conn.setDoOutput(true);// 允许输出
			conn.setUseCaches(false); // 不允许使用缓存
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Connection", "Keep-Alive");// 维持长连接
			conn.setRequestProperty("Charset", "UTF-8");
			conn.setRequestProperty("Content-Type", MULTIPART_FORM_DATA
					+ "; boundary=" + BOUNDARY);

			// 首先组拼文本类型的参数
			StringBuilder sb = new StringBuilder();
			// Each text part is the boundary line, a Content-Disposition header naming the key, a
			// blank line, the value and CRLF.
			for (Map.Entry<String, String> entry : params.entrySet()) {
				sb.append("--");
				sb.append(BOUNDARY);
				sb.append("\r\n");
				sb.append("Content-Disposition: form-data; name=\""
						+ entry.getKey() + "\"\r\n\r\n");
				sb.append(entry.getValue());
				sb.append("\r\n");
			}

			DataOutputStream outStream = new DataOutputStream(
					conn.getOutputStream());
			// All text parts go out in a single write, before any file data.
			outStream.write(sb.toString().getBytes());
			// 发送文件数据
			FormFile[] formFiles = new FormFile[files.length];
			for (int i = 0; i < files.length; i++) {
				// The array is sized from the file length cast to int, and readFully fills exactly
				// that many bytes.
				byte[] data = new byte[(int) files[i].length()];

				FileInputStream fileInputStream = new FileInputStream(files[i]);
				new DataInputStream(fileInputStream).readFully(data);
				fileInputStream.close();
				formFiles[i] = new FormFile(files[i].getName(), data, "myfile",
						MULTIPART_FORM_DATA);
			}
			// File parts carry only a Content-Disposition line; the type given to FormFile is not
			// written.
			for (FormFile formFile : formFiles) {
				StringBuilder fileBuilder = new StringBuilder();
				fileBuilder.append("Content-Disposition: form-data;"
						+ "name=\""
						+ formFile.getFormname()
						+ "\";"
						+ "filename=\""
						+ formFile.getFilename()
						+ "\"\r\n\r\n");

				outStream.write(("--" + BOUNDARY + "\r\n" + fileBuilder
						.toString()).getBytes());
				outStream.write(formFile.getData(), 0,
						formFile.getData().length);
				outStream.write("\r\n".getBytes());
			}
			// 请求结束标志
			byte[] end_data = ("--" + BOUNDARY + "--\r\n").getBytes();
			// The closing boundary carries a trailing -- to end the body.
			outStream.write(end_data);
			outStream.flush();

			// Waits for the server's status after the body has been flushed.
			int responseCode = conn.getResponseCode();
			if (responseCode != 200) {
				conn.disconnect();
				throw new RuntimeException("请求url失败");
			}
			// 读取响应内容
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataInputStream dis = new DataInputStream(conn.getInputStream());

			// The reply is gathered in memory in 1 KB reads.
			byte[] buf = new byte[1024];
			int length = 0;
			try {
				// 读到末尾时 length 为 -1，write 抛出异常而结束循环
				while (true) {
					length = dis.read(buf);
					baos.write(buf, 0, length);
				}
			} catch (Exception ex) {

			}
			conn.disconnect();
			// Reply bytes are decoded as UTF-8.
			return new String(baos.toByteArray(), "utf-8");

		} catch (Exception ex) {
			return ex.toString();
		}
	}

	/**
	 * Same thread-and-Handler pattern as startReadHttpRequest; doHttpPost returns error text
	 * rather than throwing, so a message is always sent.
	 */
	public static void startDoHttpPost(final String url,
			final Map<String, String> map, final File[] files,
			final Handler handler) {
		new Thread() {
			public void run() {
				String result = Utils.doHttpPost(url, map, files);
				Message msg = new Message();
				msg.obj = result;
				handler.sendMessage(msg);
			}
		}.start();
	}

	/*** 根据Uri转化成绝对路径 ******/
	public static String uriToPath(Activity activity, Uri uri) {
		// Reads the file path from the media DATA column for a content URI. It throws when the
		// cursor has no row or lacks that column.
		Cursor cursor = activity.getContentResolver().query(uri, null, null,
				null, null);
		cursor.moveToFirst();
		String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
		cursor.close();
		return path;
	}

	/**
	 * Returns a query fragment starting with &imsi=, which tellServerUsing appends. When
	 * getSubscriberId returns null, string concatenation gives &imsi=null.
	 */
	public static String getImsiPair(Activity activity) {
		TelephonyManager tm = (TelephonyManager) activity
				.getSystemService(Context.TELEPHONY_SERVICE);
		String imsi = tm.getSubscriberId();
		String pair = "&imsi=" + imsi;
		return pair;
	}

	/**
	 * Parses the named attribute as a decimal int; a missing attribute or a non-numeric value
	 * throws.
	 */
	public static int getIntFromNode(Node node, String attrName) {
		Node attrNode = node.getAttributes().getNamedItem(attrName);
		int value = Integer.parseInt(attrNode.getNodeValue());
		return value;
	}
}
