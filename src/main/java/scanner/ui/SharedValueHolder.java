/*
 * Wraps one static int behind instance accessors, so every instance reads and writes the same
 * value.
 */
package scanner.ui;

public class SharedValueHolder{
	public static int value;
	public int getValue() {
		return value;
	}
	public void setValue(int value) {
		this.value = value;
	}
	
}
