package com.talvetro.xiangqi_guess;

/**
 * 上传的文件: 文件名, 数据, 表单字段名和内容类型
 */
public class FormFile {
	private String filname;
	private byte[] data;
	private String formname;
	private String contentType;

	public FormFile(String filname, byte[] data, String formname,
			String contentType) {
		this.filname = filname;
		this.data = data;
		this.formname = formname;
		this.contentType = contentType;
	}

	public String getFilname() {
		return filname;
	}

	public byte[] getData() {
		return data;
	}

	public String getFormname() {
		return formname;
	}
}
