/*
 * Declares an empty serializable type with no fields or methods of its own.
 */
package im.xinda.youdu.sdk.datastructure.tables;

import java.io.Serializable;

public class MessageExtension implements Serializable {
}
