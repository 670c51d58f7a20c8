// Stand-in for the platform's UrlService: the attachment server's address, from the setting kd.bos.attachment.url.
package kd.bos.url;

public class UrlService {

	public static String getAttachmentFullUrl(String path) {
		return System.getProperty("kd.bos.attachment.url") + "/download.do?path=" + path;
	}
}
