/*
 * Java-serialization transport. It writes a MsgFMessage with ObjectOutputStream and reads it back
 * through an ObjectInputStream that checks every class descriptor with isTrusted against
 * TRUSTED_PACKAGES. The package list is filled when the class loads, from the built-in prefixes
 * plus any named in the system property. Failures inside either conversion are logged and yield
 * null instead of an exception.
 */
package com.ai.aif.msgframe.common.io.transport;

import com.ai.aif.msgframe.common.io.MsgSerialize;
import com.ai.aif.msgframe.common.message.MsgFMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JdkSerialize implements MsgSerialize {

    private static final Logger log = LoggerFactory.getLogger(JdkSerialize.class);

    /**
     * 消息可以携带的类所在的包：JDK的值类型、本框架的消息类，以及系统属性msgframe.serializable.packages中以逗号分隔列出的包
     */
    public static final List<String> TRUSTED_PACKAGES = new ArrayList<String>(Arrays.asList("java.lang", "java.util", "java.math", "com.ai.aif.msgframe"));

    static {
        // Read once at class load, so the property must be set before JdkSerialize is first used.
        // For example, " a.b , c.d " is trimmed and split into a.b and c.d.
        String packages = System.getProperty("msgframe.serializable.packages");
        if (null != packages && packages.trim().length() > 0) {
            TRUSTED_PACKAGES.addAll(Arrays.asList(packages.trim().split("\\s*,\\s*")));
        }
    }

    /**
     * 类名（或数组描述符）是否属于可信包，基本类型的数组总是可信
     */
    public static boolean isTrusted(String className) {
        // Strips the array brackets, the L prefix and the trailing semicolon:
        // "[Ljava.lang.String;" becomes java.lang.String, and "[[I" becomes I.
        String name = className.replaceAll("^\\[+L?|;$", "");
        // No dot left means a primitive code or a default-package class. Only a one-letter name
        // that came from an array descriptor passes, so "[I" is trusted and "Foo" is not.
        if (name.lastIndexOf('.') < 0) {
            return name.length() == 1 && className.startsWith("[");
        }
        for (String pkg : TRUSTED_PACKAGES) {
            // Matching on pkg plus a dot admits subpackages too. So java.lang.reflect.Method
            // passes under java.lang, but java.langx.Foo does not.
            if (name.startsWith(pkg + ".")) {
                return true;
            }
        }
        return false;
    }

    @Override
    public byte[] serialize(MsgFMessage obj) {
        byte[] result = null;
        ByteArrayOutputStream saos = new ByteArrayOutputStream();
        ObjectOutputStream oos = null;
        try {
            oos = new ObjectOutputStream(saos);
            oos.writeObject(obj);
            oos.flush();
            // Taken after flush so buffered block data is included; on any exception, result stays
            // null.
            result = saos.toByteArray();
        } catch (Exception e) {
            log.error("序列化消息异常", e);
        } finally {
            try {
                if (null != oos) {
                    oos.close();
                }
                if (null != saos) {
                    saos.close();
                }
            } catch (IOException e) {
                log.error("流关闭异常", e);
            }
        }
        return result;
    }

    @Override
    public MsgFMessage deSerialize(byte[] bytes) {
        MsgFMessage message = null;
        // Built before the try, so null input throws NullPointerException instead of being logged
        // and returning null.
        ByteArrayInputStream sais = new ByteArrayInputStream(bytes);
        ObjectInputStream ois = null;

        try {
            ois = new ObjectInputStream(sais) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    // Called for each class in the stream, including field and element types, so a
                    // single untrusted nested class rejects the whole message.
                    if (!isTrusted(desc.getName())) {
                        throw new InvalidClassException(desc.getName(), "不在可信包中");
                    }
                    return super.resolveClass(desc);
                }
            };
            // A rejected class, truncated bytes or a non-MsgFMessage object all land in the catch,
            // leaving message null.
            message = (MsgFMessage) ois.readObject();
        } catch (Exception e) {
            log.error("反序列化消息异常", e);
        } finally {
            try {
                if (null != ois) {
                    ois.close();
                }
                if (null != sais) {
                    sais.close();
                }
            } catch (IOException e) {
                log.error("流关闭异常", e);
            }
        }
        return message;
    }
}
