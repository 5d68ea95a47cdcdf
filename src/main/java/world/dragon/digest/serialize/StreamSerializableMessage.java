/*
 * Holds another StreamSerializable as serialized bytes. The constructor writes the argument into a
 * BufferedRandomAccessStream, serialize replays those bytes, and recover decodes them once through
 * SerializeCodecs under the recorded class name, then caches the object. Closing releases the
 * buffer and any recovered object.
 */
package world.dragon.digest.serialize;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import world.dragon.io.BufferedRandomAccessStream;
import world.dragon.io.SerializeCodecs;
import world.dragon.io.StreamSerializable;
import world.dragon.lang.CloseAdapter;
import world.dragon.lang.ObjectFinalizer;

public final class StreamSerializableMessage extends CloseAdapter implements
        StreamSerializable {

    final String name;
    
    BufferedRandomAccessStream stream = null;
    
    StreamSerializable source = null;
    
    public StreamSerializableMessage(StreamSerializable arg) throws Throwable {
        super(true);
        // A StreamSerializableMessage passed directly is rejected, so one message never wraps
        // another.
        if(arg.getClass().equals(StreamSerializableMessage.class)) {
            throw new RuntimeException("cannot instanciate StreamSerializableMessage class");
        }
        
        // The recorded name is the argument's target class name, or its runtime class name when
        // that is null.
        this.name = (arg.getTargetClassName() == null)? arg.getClass().getName(): arg.getTargetClassName();
        stream = BufferedRandomAccessStream.getInstance(14);
        
        OutputStream out = null;
        try {
            out = stream.getOutputStream();
            arg.serialize(out);
            out.flush();
        } finally {
            ObjectFinalizer.close(out);
        }
    }
    
    @SuppressWarnings("unchecked")
    public final <T extends StreamSerializable> T recover(Class<T> clazz) throws Exception {
        // Decoding rewinds the shared stream to position 0 under its lock, so each decode starts
        // at the first byte.
        if(source == null) {
            synchronized(stream) {
                stream.setReadPoint(0);
                InputStream in = null;
                try {
                    in = stream.getInputStream();
                    source = SerializeCodecs.decodeStreamSerializable(name, in, clazz);
                } finally {
                    ObjectFinalizer.close(in);
                }
            }
        }
        return (T) source;
    }

    @Override
    protected final void innerClose() {
        ObjectFinalizer.close(stream);
        stream = null;
        ObjectFinalizer._finalize(source);
        source = null;
    }

    public final void deserialize(InputStream in) throws IOException {
        // Instances are filled only through the constructor, so this entry point always throws.
        throw new RuntimeException("never call this method");
    }

    public final void serialize(OutputStream out) throws IOException {
        synchronized(stream) {
            stream.setReadPoint(0);
            stream.dump(out);
        }
    }
    
    public final String getTargetClassName() {
        return name;
    }

}
