/*
 * Plain holder for one parsed text segment. All three fields start null and only the setters fill
 * them, so id and type stay null for plain text.
 */
package com.alvoria.item;

/**
 * 文字中的一段：普通文字只有content；链接还有id和type（"0"用户，"-1"组织，"-101"按id给出的颜色显示）。
 * 由ParseNewsInfoUtil从[|s|]content[|m|]id[|m|]type[|e|]解析而来。
 */
public class KXLinkInfo {
	private String content;
	private String id;
	private String type;

	public KXLinkInfo() {
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}
