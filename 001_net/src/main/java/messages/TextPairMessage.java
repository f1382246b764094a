package messages;

public final class TextPairMessage extends Message {
	
	public String title;
	public String url;
	public TextPairMessage() {
		type = 15;
	}
	public final int getSize() {
		int total = 9;

		try {
			total = 9 + (title.getBytes("UTF-8").length + url.getBytes("UTF-8").length);
		} catch (Exception exception) {
		}

		return total;
	}
}
