// Stand-in for the portal platform that hosts the billing addon: a plain in-memory replacement.
package org.exoplatform.services.listener;

/**
 * The host's event bus. The addon registers nothing on it; its space listener goes to the
 * SpaceService.
 */
public class ListenerService {
}
