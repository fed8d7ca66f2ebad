package snack.machine.model.Answer;

/**
 * Snack details, format {1,1,1,8,50,50,50}: command, length, result, price, then three cp1251
 * strings of 50 bytes (name, full name, image), padded with zeros.
 */
public class SnackInfoAnswer extends Answer {
	private int result;
	private double price;
	private String name;
	private String fullName;
	private String image;

	public SnackInfoAnswer(Object[] answer) {
		super(answer);
		result = (Integer) answer[2];
		price = (Double) answer[3];
		name = ((String) answer[4]).trim();
		fullName = ((String) answer[5]).trim();
		image = ((String) answer[6]).trim();
	}

	@Override
	public String toString() {
		return "SnackInfoAnswer{result=" + result + ", price=" + price + ", name=" + name
				+ ", fullName=" + fullName + ", image=" + image + "}";
	}

	public double getPrice() {
		return price;
	}

	public String getName() {
		return name;
	}
}
