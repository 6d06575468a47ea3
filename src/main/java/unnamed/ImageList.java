package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
* Wrapper class for the standard Vector object
* used to dynamically allocate image data.
*/
public final class ImageList
{
	private Vector images;
	
	public ImageList()
	{
		images = new Vector();
	}		
	
	public ImageList(Image image)
	{
		this();		
		add(image);
	}
	
	public final int size()
	{return images.size();}
	
	/**
	* @return the image at the index, or null if the list is empty.
	*/
	public final Image get(int index)
	{
		// Only the empty list returns null; any other bad index still makes elementAt throw.
		if (images.size() == 0)
		{return null;}
		
		return (Image)images.elementAt(index);
	}

	/**
	* Adds the image, unless it is null.
	*/
	public final void add(Image image)
	{
		if (image != null)
		{images.addElement(image);}
	}
	
	public final void addAll(Image[] imageArray)
	{
		// Unlike add, null entries inside the array are stored as they are.
		if (imageArray != null)
		{
			for (int i = 0; i < imageArray.length; i++)
			{images.addElement(imageArray[i]);}
		}
	}
}
