package GalveLio;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class BinaryFile 
{
	private static LogInterface mLogger = null;

	public static void setLogger(LogInterface li)
	{
		mLogger = li;
	}

	private static void log(String msg)
	{
		if (mLogger != null) mLogger.log(msg);
	}

	private static void debuglog(String msg)
	{
		if (mLogger != null) mLogger.debuglog(msg);
	}

	public static byte[] Read( String filePath ) throws FileNotFoundException
	{
		if( null == filePath )
		{
			return null;
		}

		FileInputStream fis = null;
		byte [] buffer = null;

		try
		{
			File file = new File( filePath );
			fis = new FileInputStream( file );
			buffer = new byte[ (int)file.length() ];
			fis.read(buffer);
		}
		catch (FileNotFoundException e) 
		{
			throw e;
		}
		catch (IOException e)
		{
			log( "IOException " + e.getMessage() );
		}
		finally
		{
			if( null != fis )
			{
				try
				{
					fis.close();
				}
				catch( IOException e)
				{
					log( "IOException " + e.getMessage());
				}
			}
		}

		return buffer;
	}
	
	public static int Read( String filePath, byte[] buffer ) throws FileNotFoundException
	{
		if( (null == filePath) || (null == buffer ) )
		{
			return -1;
		}
		int sizeRead = -1;
		FileInputStream fis = null;
		
		try
		{
			File file = new File( filePath );
			fis = new FileInputStream( file );
			sizeRead = fis.read(buffer);
		}
		catch (FileNotFoundException e) 
		{
			throw e;
		}
		catch (IOException e)
		{
			log( "IOException " + e );
		}
		finally
		{
			if( null != fis )
			{
				try
				{
					fis.close();
				}
				catch( IOException e)
				{
					log( "IOException " + e);
				}
			}
		}

		return sizeRead;
	}
	
	public static int ReadNextChunk( FileInputStream fis, byte[] buffer )
	{
		if( (null == fis) || (null == buffer ) )
		{
			return -1;
		}
		int sizeRead = -1;
		
		try
		{
			sizeRead = fis.read(buffer);
		}
		catch (IOException e)
		{
			log( "IOException " + e );
		}
		
		return sizeRead;
	}

	public static FileInputStream openFile( String filePath ) throws FileNotFoundException
	{
		FileInputStream fis = null;
		
		if( null == filePath )
		{
			return null;
		}
		
		try
		{
			File file = new File( filePath );
			fis = new FileInputStream( file );
		}
		catch (IOException e)
		{
			log( "IOException " + e.getMessage() );
		}

		return fis;
	}

	public static byte[] readFromOffsetToEndOfFile( String filePath, int offset )
	{
		if( null == filePath )
		{
			return null;
		}

		FileInputStream fis = null;
		byte [] buffer = null;

		try
		{
			File file = new File( filePath );
			
			if( file.length() <  offset )
			{
				return null;
			}
			
			fis = new FileInputStream( file );
			fis.skip(offset);
			buffer = new byte[ (int)(file.length() - offset) ];
			fis.read(buffer);
		}
		catch (IOException e)
		{
			log( "IOException " + e.getMessage() );
		}
		finally
		{
			if( null != fis )
			{
				try
				{
					fis.close();
				}
				catch( IOException e)
				{
					log( "IOException " + e.getMessage());
				}
			}
		}

		return buffer;
	}
	
	public static void Write( String filePath, byte[] buffer ) throws Exception
	{
		File file = new File( filePath );
		FileOutputStream fos = new FileOutputStream( file );
		try
		{
			fos.write( buffer );
		}
		finally
		{
			fos.close();
		}
	}

}
