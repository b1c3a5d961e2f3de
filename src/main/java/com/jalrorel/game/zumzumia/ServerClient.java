package com.jalrorel.game.zumzumia;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class ServerClient
{
    private static int version = 1;
    private static char[] hexDigits = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
    
    /**
     * Decodes one UTF-8 character of at most three bytes. Lead bytes below 0xE0 take one
     * continuation byte. Returns -1 only at end of stream.
     */
    private static int readUtf8Char(InputStream stream) throws IOException
    {
        int c1 = stream.read();
        if (c1 == -1)
        	return -1;
        c1 &= 0xFF;
        if (c1 >= 0x80)
        {
        	if (c1 < 0xE0)
        		c1 = (c1 & 0x1F) << 6 | stream.read() & 0x3F;
        	else
           		c1 = (c1 & 0x0F) << 12 | (stream.read() & 0x3F) << 6 | (stream.read() & 0x3F);
        }
        return (char) c1;
    }

    /**
     * Every byte becomes %XX with uppercase hex, even plain letters; for example "A" becomes
     * "%41".
     */
    private static String percentEncode(String str)
    {
        StringBuffer buffer = new StringBuffer();

        byte[] utf8Bytes = null;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(bytes);
            data.writeUTF(str);
            utf8Bytes = bytes.toByteArray();
            data.close();
        } catch (Exception e)
        {}
        
        // skip the two-byte length prefix written by writeUTF
        for (int j = 2; j < utf8Bytes.length; j++)
        {
            buffer.append("%").append(hexDigits[(utf8Bytes[j] & 0xF0) >> 4 ]);
            buffer.append(hexDigits[utf8Bytes[j] & 0x0F]);
        }

        return buffer.toString();
    }

    /**
     * Returns four integers from the first response line, split on '|'. Returns null for any
     * exception or a non-200 response. baseUrl is used as the URL prefix, and the encoded payload
     * is appended to it.
     */
    public static int[] submitScore(String gameId, String baseUrl, String table, String name, int score)
    {
    	int[] config = null;
        HttpURLConnection conn = null;

        try {
        	ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        	DataOutputStream data = new DataOutputStream(bytes);

        	data.writeInt(version);
        	// A game id that is not numeric throws here, so the call returns null.
        	data.writeInt(Integer.parseInt(gameId));
        	data.writeUTF(table);
        	data.writeUTF(name);
        	data.writeInt(score);
        	// The checksum input is table, gameId, name and score concatenated in this order, so
        	// reordering changes the value.
        	data.writeUTF(Checksum.compute(table+gameId+name+score));
        	data.close();
        	byte[] url_bytes = bytes.toByteArray();

        	byte[] url_bytes_coded = KeyConfig.toBase64Chars(url_bytes);
        	StringBuffer buffer = new StringBuffer(baseUrl);
        	buffer.append(percentEncode(new String(url_bytes_coded)));

        	URL url = new URL(buffer.toString());

        	conn = (HttpURLConnection) url.openConnection();
        	conn.setUseCaches(false);
        	conn.setDoInput(true);
        	conn.setDoOutput(false);
        	conn.setRequestProperty("Connection","close");
        	// HttpURLConnection throws here for error statuses, which sends them to the catch and
        	// gives null.
        	InputStream in = conn.getInputStream();
    		if (conn.getResponseCode() == 200)
    		{
        	  StringBuffer RecvBuff = new StringBuffer(100);
        	  while (true)
        	  {
        		  int c = readUtf8Char(in);
        		  if (c == '\n' || c == -1)
        			  break;
        		  RecvBuff.append((char) c);
        	  }
        	  config = new int[4];
        	  String[] parts = KeyConfig.splitString(RecvBuff.toString(),'|');
        	  // A line with fewer than four fields, or a field that is not numeric, throws and
        	  // yields null.
        	  for (int i = 0; i < 4; i++ )
        		  config[i] = Integer.parseInt(parts[i]);
        	}
        	in.close();
        	conn.disconnect();
        }
        catch (Exception e) {
        	e.printStackTrace();
        	config = null;
        }
        return config;            
    }
}
