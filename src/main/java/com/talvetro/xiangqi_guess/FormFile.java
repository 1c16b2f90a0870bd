/*
 * Carries one uploaded file: its name, its bytes, its form field name and its content type, all
 * set only by the constructor; getData returns the very array that was passed in, not a copy.
 */
package com.talvetro.xiangqi_guess;

/**
 * 上传的文件: 文件名, 数据, 表单字段名和内容类型
 */
public class FormFile {
	private String filename;
	private byte[] data;
	private String formname;
	private String contentType;

	public FormFile(String filename, byte[] data, String formname,
			String contentType) {
		this.filename = filename;
		this.data = data;
		this.formname = formname;
		this.contentType = contentType;
	}

	public String getFilename() {
		return filename;
	}

	public byte[] getData() {
		return data;
	}

	public String getFormname() {
		return formname;
	}
}
