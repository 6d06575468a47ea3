/*
 * Shows a titled form with one phone-number text field and an OK command, plus an optional second
 * command. The form acts as its own command listener: OK hands the entered text to the owner's
 * showMessage, and the second command returns to the main menu.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
* Implements form with input field.
*/
public final class TextInputForm extends Form implements CommandListener
{
	private Command okCommand;
	private Command cancelCommand;
	private TextField input;
	private RaceGame owner;

	/**
	 * inputLength is the field's maximum size. An inputText longer than that, or one that breaks
	 * the phone-number constraint, makes the TextField constructor throw IllegalArgumentException.
	 */
	public TextInputForm(RaceGame game, String titleString, String labelText, String inputText, int inputLength, boolean hasCancel)
	{
		super(titleString);
		owner = game;

		// Text field initialization.
		input = new TextField(labelText, inputText, inputLength, TextField.PHONENUMBER);
		append(input);
		okCommand = new Command(StringTable.strings[85], Command.OK, 0);
		addCommand(okCommand);
		
		// Optional second command.
		if (hasCancel)
		{
			// Both commands are of type Command.OK, so commandAction tells them apart by
			// reference, not by type.
			cancelCommand = new Command(StringTable.strings[86], Command.OK, 0);
			addCommand(cancelCommand);
		}
		
		setCommandListener(this);
	}

	/**
	* Fetch the form data.
	*
	* @return input string.
	*/
	public final String getText()
	{return input.getString();}

	/**
	* Handle commands.
	*/
	public final void commandAction(Command aCommand, Displayable aDisplayable)
	{
		if (aCommand == okCommand)
		{owner.showMessage(getText());}
		
		// When hasCancel is false, cancelCommand stays null and this branch never matches.
		if (aCommand == cancelCommand)
		{owner.showMainMenu();}
	}
}
