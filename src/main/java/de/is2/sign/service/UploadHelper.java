/*
 * Copies an upload stream into memory, optionally throttled to a configured rate in kilobytes per
 * second, and reports the running byte count to a ProgressHandler. The storage variant records the
 * file name and announced size, routes progress into the DocumentStorage, and stores the resulting
 * bytes or null. A read failure or a stream shorter than the announced size triggers the handler's
 * abort. A read failure then becomes a DocumentStoreException, while a short stream yields null.
 */
package de.is2.sign.service;

import de.is2.sign.service.model.DocumentStorage;
import de.is2.sign.service.model.exceptions.DocumentStoreException;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("singleton")
public class UploadHelper
{
  /**
   * Optional throttle; a null, zero or negative value disables sleeping.
   */
  @Value("${upload.speedlimit.kbytepersec}")
  private Integer speedlimit;
  
  public boolean upload(final DocumentStorage documentStorage, String filename, Long filesize, InputStream stream) throws DocumentStoreException
  {
    documentStorage.setUploadedFileName(filename);
    documentStorage.setFileSize(filesize);    
    
    // This handler's abort does nothing, so a short stream only shows up as a null file image and
    // a false result.
    byte[] data = upload(filename, filesize, stream, new ProgressHandler()
    { 
      @Override
      public void setUploadedSize(long sum)
      {
        documentStorage.setUploadedSize(sum);
      }
      
      @Override
      public void abort() throws DocumentStoreException
      {
      }
    });
    
    documentStorage.setFileImage(data);

    return data != null;
  }
  
  public byte[] upload(String filename, Long filesize, InputStream stream, ProgressHandler progress) throws DocumentStoreException
  {
    ByteArrayOutputStream data = new ByteArrayOutputStream();
    WritableByteChannel dest = Channels.newChannel(data);
    ReadableByteChannel src = Channels.newChannel(stream);
    
    long startperiod = System.currentTimeMillis();
    long startupload = System.currentTimeMillis();
    
    try
    {
      ByteBuffer buffer = ByteBuffer.allocateDirect(16 * 1024);
      long sum = 0;
      for (long read = 0; (read = src.read(buffer)) != -1; )
      {
        sum += read;
        
        if(progress != null)
        {
          progress.setUploadedSize(sum);
        }
        
        buffer.flip();
        dest.write(buffer);
        // compact moves any bytes that write left unconsumed to the front of the buffer, so the
        // next read appends after them instead of overwriting them.
        buffer.compact();

        long lastperioddur = System.currentTimeMillis() - startperiod;
        
        if(speedlimit != null && speedlimit > 0)
        {
          // The target time in milliseconds comes out as read divided by speedlimit. With a limit
          // of 100 and a 16384-byte chunk it is 163.84, so if the chunk took 10 ms the thread
          // sleeps 153 ms.
          double timetarget = (1024.0 * (double) read) / (((double)speedlimit * 1024.0));
          long sleepdur = (long) (timetarget - (double)lastperioddur);
          if(sleepdur > 0)
          {
            // An interrupt only ends the pause early; the copy carries on.
            try {Thread.sleep(sleepdur);} catch(InterruptedException exp){}
          }
        }
        
        startperiod = System.currentTimeMillis();
      }
      
      long lastperioddur = System.currentTimeMillis() - startupload;
      if(lastperioddur > 0)
      {
        // Converts bytes per millisecond to kilobytes per second, e.g. 2097152 bytes in 4000 ms
        // gives 512.
        double speed = (((1000.0 * (double) sum) / lastperioddur ) / 1024.0);
        Log.jlog.info("Upload size: " + sum / 1024l + "kb, avg. speed: " + (long)speed + "kbyte/s");
      }
      
      // Drains the bytes still held in the buffer after the last compact.
      buffer.flip();
      while (buffer.hasRemaining())
      {
        dest.write(buffer);
      }
      
      src.close();
      dest.close();
    }
    catch (FileNotFoundException e1)
    {
      if(progress != null)
      {
        progress.abort();
      }
      Log.jlog.debug("Fehler beim empfangen einer Datei: ", e1);
      throw new DocumentStoreException("{error:'Serverfehler beim erstellen der Datei.'}");
    }
    catch (IOException e)
    {
      if(progress != null)
      {
        progress.abort();
      }
      Log.jlog.debug("Fehler beim empfangen einer Datei: ", e);
      throw new DocumentStoreException("{error:'Serverfehler beim erstellen der Datei.'}");
    }
    finally
    {
      try            { src.close(); }    catch (IOException e) { Log.jlog.debug("Fehler beim empfangen einer Datei: ", e); }
      try            { dest.close(); }    catch (IOException e) { Log.jlog.debug("Fehler beim empfangen einer Datei: ", e); }
      try            { data.close(); }    catch (IOException e) { Log.jlog.debug("Fehler beim empfangen einer Datei: ", e); }
    }
    
    // filesize is unboxed here, so it must not be null; a stream that delivered fewer bytes than
    // announced is treated as incomplete.
    if(data.size() < filesize)
    {
      if(progress != null)
      {
        progress.abort();
      }
      
      return null;
    }

    return data.toByteArray();
  }

  public Integer getSpeedlimit()
  {
    return speedlimit;
  }

  public void setSpeedlimit(Integer speedlimit)
  {
    this.speedlimit = speedlimit;
  }
}
