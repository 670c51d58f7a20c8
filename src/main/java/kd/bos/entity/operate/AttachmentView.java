/*
 * List operation that previews the attachments selected in a list view. invokeOperation reads the
 * selected primary keys, checks the selection, loads the file id and bill type of each row from
 * bos_attachment, and passes each pair to doPackUrl. doPackUrl builds a session-encrypted preview
 * URL and queries the server with a blocking GET through sendGet. It then opens either the URL the
 * server returns or the one it built.
 */
package kd.bos.entity.operate;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.StringUtils;
import kd.bos.session.EncreptSessionUtils;
import kd.bos.url.UrlService;
import kd.sdk.annotation.ScriptDeprecated;
import kd.sdk.annotation.SdkPublic;

@ScriptDeprecated
@SdkPublic
public class AttachmentView extends FormOperate {

	private static Log log = LogFactory.getLog(AttachmentView.class);

	@Override
	protected int hasRight(OperationResult result) {
		return 1;
	}

	@Override
	public OperationResult invokeOperation() {

		// The view is cast to IListView, so this operation only runs from a list.
		Object[] pkIds = ((IListView)getView()).getSelectedRows().getPrimaryKeyValues();

		if(pkIds==null||pkIds.length==0){
			getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "AttachmentView_0", "bos-entity-business", new Object[0]));
			return null;
		}

		// The limit of 10 applies only when the operate key is attachmentview; other keys bound to
		// this class accept any number of rows.
		if("attachmentview".equals(getOperateKey()) && pkIds.length > 10){
			getView().showTipNotification(ResManager.loadKDString("预览最多支持选择10个附件。", "AttachmentView_1", "bos-entity-business", new Object[0]));
			return null;
		}

		ORM orm = ORM.create();
		QFilter filter = new QFilter("id", "in", pkIds);

		DynamicObjectCollection dataset = orm.query("bos_attachment",
				"id,ffileid,fbilltype",
				new QFilter[]{filter});

		for (DynamicObject data : dataset) {
			// The first argument receives the stored file id and the second the bill type, which
			// ends up as the fId query parameter.
			doPackUrl(data.getString("ffileid"),data.getString("fbilltype"));
		}

		return null;

	}

	/**
	 * 下载附件拼参
	 * @param url
	 * @param fId
	 */
	protected void doPackUrl(String url, String fId) {
		String attachmentFullUrl = getEncreptURL(UrlService.getAttachmentFullUrl(URLEncoder.encode(url) ));
		// The download endpoint in the built URL is switched to the preview endpoint before the
		// session parameter is checked.
		attachmentFullUrl = attachmentFullUrl.replace("download.do", "preview.do");
		if (!attachmentFullUrl.contains("&kdedcba=")) {
			attachmentFullUrl = EncreptSessionUtils.encryptSession(attachmentFullUrl);
		}
		attachmentFullUrl += "&fId=" + fId;
		String result = sendGet(attachmentFullUrl, null);
		try {
			// An error status shows the server's description and stops without opening anything,
			// and a success status swaps in the returned url. Any other reply, or a parse
			// exception, which is only logged, leaves the built URL to be opened.
			JSONObject resultMap = (JSONObject) JSON.parse(result);
			if(resultMap!=null&&"error".equals(resultMap.get("status"))){
				getView().showTipNotification(resultMap.get("description").toString());
				return ;
			}
			if(resultMap!=null&&"success".equals(resultMap.get("status"))){
				attachmentFullUrl = resultMap.get("url").toString();
			}
		}catch (Exception e){
            log.error(e.getMessage(), e);
		}
		getView().openUrl(attachmentFullUrl);
	}


	private static String getEncreptURL(String url) {
		return EncreptSessionUtils.encryptSession(url);
	}
	
	/**
	 * 向指定URL发送GET方法的请求
	 * 
	 * @param url
	 *            发送请求的URL
	 * @param param
	 *            请求参数，请求参数应该是 name1=value1&name2=value2 的形式。
	 * @return URL 所代表远程资源的响应结果
	 */
	public static String sendGet(String url, String param) {
		StringBuilder result = new StringBuilder();
		BufferedReader in = null;
		InputStreamReader inputStreamReader = null;
		try {
			String urlNameString = url;
			if (!StringUtils.isEmpty(param)) {
				urlNameString = urlNameString + "?" + param;
			}
			URL realUrl = new URL(urlNameString);
			// 打开和URL之间的连接
			URLConnection connection = realUrl.openConnection();
			// 设置通用的请求属性
			connection.setRequestProperty("accept", "*/*");
			connection.setRequestProperty("connection", "Keep-Alive");
			connection.setRequestProperty("user-agent",
					"Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1;SV1)");
			// 建立实际的连接
			connection.connect();
			// 获取所有响应头字段
			connection.getHeaderFields();
			// 定义 BufferedReader输入流来读取URL的响应
			inputStreamReader=new InputStreamReader(connection.getInputStream());
			in = new BufferedReader(inputStreamReader);

			String line;
			// Lines are joined without separators; any exception is only logged, so the caller
			// gets whatever was read so far, possibly an empty string.
			while ((line = in.readLine()) != null) {
				result.append(line);
			}
		} catch (Exception e) {
            log.error(e);
		} finally {
			// 使用finally块来关闭输入流
			try {
				if (in != null) {
					in.close();
				}
			} catch (Exception e2) {
                log.warn(e2);
			}
			try {
				if (inputStreamReader != null) {
					inputStreamReader.close();
				}
			} catch (Exception e2) {
                log.warn(e2);
			}
		}
		return result.toString();
	}


}
