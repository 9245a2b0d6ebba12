/*
 * Stateless helpers for the sync gear layer: a main-thread guard, chunking of a collection, a
 * compact text form for JSON tokens, Jackson JSON conversion and rethrowing by type. wrapToken and
 * unwrapToken are inverses. A token is the base64 of a 4-byte big-endian uncompressed length, then
 * a '|', then the base64 of the deflated UTF-8 JSON, and unwrapToken uses that length to bound
 * inflation.
 */
package com.amazon.device.sync.gear;

import android.util.Base64;

import com.amazon.dcp.framework.Checks;
import com.amazon.dcp.framework.ThreadHelpers;
import org.codehaus.jackson.map.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import org.json.JSONObject;

public final class StaticUtils
{
    private final static Charset UTF_8 = Charset.forName("UTF-8");

    private final static ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Size in bytes of the length prefix of a wrapped token
     */
    private static final int MAX_TOKEN_SIZE_BYTES = 4;

    private StaticUtils()
    {
    }

    public static void ensureNotRunningOnMainThread()
    {
        // Throws IllegalStateException when called on the main thread, so blocking methods can
        // call this first to fail fast.
        Checks.checkFalse(ThreadHelpers.isRunningOnMainThread(), IllegalStateException.class,
                    "Cannot call this method on the main thread.");
    }
    
    /**
     * Returns a collection of many collections where each the
     * collection has at most maxSize elements.
     */
    public static <T> List<Collection<T>> splitCollection(Collection<T> keys, int maxSize)
    {
        // create multiple collections if necessary based on maximum size
        List<Collection<T>> collections = new ArrayList<Collection<T>>();

        // Each outer pass starts a new chunk, and the do-while always takes at least one element.
        // So 5 keys with maxSize 2 give chunks of 2, 2 and 1, empty keys give an empty list, and a
        // maxSize of zero or less still puts one element in each chunk.
        final Iterator<T> collectionsIter = keys.iterator();
        while (collectionsIter.hasNext())
        {
            Collection<T> subCollection = new ArrayList<T>();
            do
            {
                subCollection.add(collectionsIter.next());
            }
            while (collectionsIter.hasNext() && subCollection.size() < maxSize);

            collections.add(subCollection);
        }
        return collections;
    }

    public static String wrapToken(JSONObject token)
    {
        String data = token.toString();
        final byte[] dataBytes = data.getBytes(UTF_8);
        final Deflater deflater = new Deflater();
        deflater.setInput(dataBytes);
        deflater.finish();
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        final byte[] buf = new byte[1024];
        while (!deflater.finished())
        {
            int byteCount = deflater.deflate(buf);
            baos.write(buf, 0, byteCount);
        }
        deflater.end();
        byte [] deflated = baos.toByteArray();

        // The prefix is the UTF-8 byte count, not the character count, so a 300-byte payload
        // becomes the big-endian bytes 00 00 01 2C before base64.
        String datalen = Base64.encodeToString(ByteBuffer.allocate(MAX_TOKEN_SIZE_BYTES).putInt(dataBytes.length).array(),
                    Base64.NO_WRAP);

        return datalen + "|" +
                    Base64.encodeToString(deflated,
                    Base64.NO_WRAP);
    }

    public static JSONObject unwrapToken(String token)
    {
        Checks.checkNotEmpty(token, IllegalArgumentException.class, "empty token");
        // Limit 2 keeps any further '|' inside the payload part, and a token with no '|' yields
        // one part and is rejected.
        String [] parts = token.split("\\|", 2);
        Checks.checkEquals(parts.length, 2, IllegalArgumentException.class, "bad token");

        final byte[] prefix = Base64.decode(parts[0], Base64.NO_WRAP);
        // Only the first four decoded bytes are read as the length; a shorter prefix would make
        // getInt throw BufferUnderflowException, so it is rejected here instead.
        Checks.checkFalse(prefix.length < MAX_TOKEN_SIZE_BYTES, IllegalArgumentException.class, "bad token");

        int datalen = ByteBuffer.wrap(prefix).getInt();
        Checks.checkFalse(datalen < 0, IllegalArgumentException.class, "bad token");

        final Inflater inflater = new Inflater();
        inflater.setInput(Base64.decode(parts[1], Base64.NO_WRAP));
        try
        {
            final ByteArrayOutputStream inflated = new ByteArrayOutputStream();
            final byte[] buf = new byte[1024];
            // Each inflate is capped at the bytes still allowed, so the output never exceeds the
            // declared length even if the payload would inflate to more.
            while (inflated.size() < datalen && !inflater.finished())
            {
                int byteCount = inflater.inflate(buf, 0, Math.min(buf.length, datalen - inflated.size()));
                // Zero output while input is exhausted or a dictionary is required means the
                // payload can't go further; breaking stops an endless loop, and the partial text
                // then goes to JSON parsing.
                if (byteCount == 0 && (inflater.needsInput() || inflater.needsDictionary()))
                {
                    break;
                }
                inflated.write(buf, 0, byteCount);
            }
            return new JSONObject(new String(inflated.toByteArray(), UTF_8));
        }
        catch (Exception e)
        {
            throw new IllegalArgumentException("bad token");
        }
        finally
        {
            // Runs on success and on failure, so the Inflater's native memory is released either
            // way.
            inflater.end();
        }
    }

    /**
     * Jackson's checked exceptions are wrapped in RuntimeException so callers need no throws
     * clause; fromJson does the same for parsing.
     */
    public static String toJson(Object o) {
      try
      {
        return MAPPER.writeValueAsString(o);
      }
      catch (Exception e)
      {
        throw new RuntimeException(e);
      }
    }

    public static <T> T fromJson(String s, Class<T> clazz) {
      try
      {
        return MAPPER.readValue(s, clazz);
      }
      catch (Exception e)
      {
        throw new RuntimeException(e);
      }
    }

    /**
     * Throws t as X if it is one, or as-is if it is a RuntimeException or an Error. A checked
     * throwable of another type, or null, makes the method return normally, so the caller must
     * still deal with that case.
     */
    public static <X extends Throwable>
      void propagateIfPossible(Throwable t, Class<X> x) throws X
    {
        // propagate a general exception if it is what we expect and throw if valid
        if (t != null && x.isInstance(t))
        {
            throw x.cast(t);
        }

        // throw unchecked exceptions that are not unexpected
        if (t instanceof RuntimeException)
        {
            throw (RuntimeException) t;
        }
        
        // any errors also need to be thrown
        if (t instanceof Error)
        {
            throw (Error) t;
        }

    }

}
