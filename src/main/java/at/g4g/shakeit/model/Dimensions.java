/*
 * Holds a width and a height as ints. The no-argument constructor keeps both at 0, and neither
 * constructor nor setters check for negative values.
 */
package at.g4g.shakeit.model;

public class Dimensions {

    private int width= 0;
    private int height= 0;

    public Dimensions() {

    }

    public Dimensions(int width, int height) {
        this.setWidth(width);
        this.setHeight(height);
    }
    
    

	public int getWidth() {
		return width;
	}
	public void setWidth(int width) {
		this.width= width;
	}
	public int getHeight() {
		return height;
	}
	public void setHeight(int height) {
		this.height= height;
	}

}
