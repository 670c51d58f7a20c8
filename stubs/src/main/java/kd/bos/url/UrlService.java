// Stand-in for the platform's UrlService: the attachment server's address on this machine.
package kd.bos.url;

public class UrlService {

	public static String getAttachmentFullUrl(String path) {
		return "http://localhost/attachment/download.do?path=" + path;
	}
}
