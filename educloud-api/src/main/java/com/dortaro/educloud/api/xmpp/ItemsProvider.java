package com.dortaro.educloud.api.xmpp;

import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smackx.provider.EmbeddedExtensionProvider;

/**
 * Parses an items element, with its node and title attributes and its item children, into an
 * ItemsExtension.
 */
public class ItemsProvider extends EmbeddedExtensionProvider {

	@Override
	protected PacketExtension createReturnExtension(String currentElement, String currentNamespace,
			Map<String, String> attributeMap, List<? extends PacketExtension> content) {
		return new ItemsExtension(attributeMap.get("node"), attributeMap.get("title"), content);
	}
}
