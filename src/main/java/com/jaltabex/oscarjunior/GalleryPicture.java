/*
 * Immutable record of one gallery picture: sender, file name, the path the image loader uses as
 * its URI, and a description that may be null or empty.
 */
package com.jaltabex.oscarjunior;

public class GalleryPicture {
	private String sender;
	private String filename;
	private String path;
	private String description;
	
	public GalleryPicture(String sender, String filename, String path, String description) {
		this.sender = sender;
		this.filename = filename;
		this.path = path;
		this.description = description;
	}
	
	public String getSender() { return sender; }
	public String getFilename() { return filename; }
	public String getPath() { return path; }
	public String getDescription() { return description; }
}
