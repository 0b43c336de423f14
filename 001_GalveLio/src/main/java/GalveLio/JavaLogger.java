package GalveLio;

import java.util.Date;

public class JavaLogger implements LogInterface 
{
	public void log(String aMsg)
	{
		System.out.println(new Date().toString() + " " + aMsg);
		
	}
	
	public void debuglog(String aMsg)
	{
		System.out.println(new Date().toString() + " " + "Dbg: "+ aMsg);
	}
}
