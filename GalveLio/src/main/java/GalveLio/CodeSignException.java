/*
 * Checked exception carrying only a message; CodeSignTlv.SetSignature declares it.
 */
package GalveLio;

public class CodeSignException extends Exception 
{
	public static final long serialVersionUID = 1L;

	public CodeSignException(String message)
	{
		super(message);
	}

}
