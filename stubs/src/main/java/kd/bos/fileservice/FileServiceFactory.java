// Stand-in for the platform's FileServiceFactory: the image file service; no image is stored here.
package kd.bos.fileservice;

public class FileServiceFactory {

	/** The image file service. */
	public interface FileService {
		boolean exists(String url);
	}

	public static FileService getImageFileService() {
		return url -> false;
	}
}
