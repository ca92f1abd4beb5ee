/*
 * Serializes objects using encoders keyed by class. A builder collects the encoders and copies
 * them into a ProtoEncoder. encode passes the stream, both encoder maps and a fallback encoder to
 * b_2, whose u method writes the object, and encodeToBytes runs the same path into memory. The
 * default fallback throws an EncodingException that names the object's type.
 */
package norravel;

import androidx.annotation.NonNull;

import com.google.firebase.encoders.EncodingException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import encoderconfig.EncoderConfig;
import encoderconfig.EncoderConfigurator;
import encoding.ObjectEncoder;
import encoding.ObjectEncoderContext;
import encoding.ValueEncoder;

public class ProtoEncoder {

    public final Map<Class<?>, ObjectEncoder<?>> objectEncoders;
    public final Map<Class<?>, ValueEncoder<?>> valueEncoders;
    public final ObjectEncoder<Object> fallbackEncoder;

    public ProtoEncoder(
            Map<Class<?>, ObjectEncoder<?>> objectEncoders,
            Map<Class<?>, ValueEncoder<?>> valueEncoders,
            ObjectEncoder<Object> fallbackEncoder) {
        this.objectEncoders = objectEncoders;
        this.valueEncoders = valueEncoders;
        this.fallbackEncoder = fallbackEncoder;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public void encode(@NonNull Object object, @NonNull OutputStream out) throws IOException {
        // A new b_2 is created for each call, so writer state is not carried between calls.
        new com.google.firebase.encoders.proto.b_2(out, objectEncoders, valueEncoders, fallbackEncoder).u(object);
    }

    @NonNull
    public byte[] encodeToBytes(@NonNull Object object) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try {
            encode(object, output);
        } catch (IOException ex) {
            // Ignored; the bytes written so far are returned.
        }
        return output.toByteArray();
    }

    public static final class Builder implements EncoderConfig<Builder> {

        /**
         * The default fallback always throws an EncodingException with the object's canonical
         * class name.
         */
        public static final ObjectEncoder<Object> FALLBACK_ENCODER = (obj,  context) -> {
            throwNoEncoder(obj, context);
        };


        private static void throwNoEncoder(Object obj, ObjectEncoderContext context) throws IOException {
            throw new EncodingException("Couldn't find encoder for type " + obj.getClass().getCanonicalName());
        }

        /**
         * Mutable only while building; build copies both maps, so later registrations do not reach
         * encoders that were already built.
         */
        public final Map<Class<?>, ObjectEncoder<?>> objectEncoders = new HashMap<>();
        public final Map<Class<?>, ValueEncoder<?>> valueEncoders = new HashMap<>();
        public ObjectEncoder<Object> fallbackEncoder = FALLBACK_ENCODER;

        public ProtoEncoder build() {
            return new ProtoEncoder(
                    new HashMap<>(objectEncoders),
                    new HashMap<>(valueEncoders),
                    fallbackEncoder);
        }

        @NonNull
        public Builder configure(@NonNull EncoderConfigurator encoderConfig) {
            encoderConfig.configure(this);
            return this;
        }

        @NonNull
        @Override
        public <U> Builder registerEncoder(
                @NonNull Class<U> clazz, @NonNull ObjectEncoder<? super U> objectEncoder) {
            // Registering an object encoder removes any value encoder for the same class, so each
            // class keeps at most one of the two, and a second registration replaces the first.
            objectEncoders.put(clazz, objectEncoder);
            valueEncoders.remove(clazz);
            return this;
        }
    }
}
