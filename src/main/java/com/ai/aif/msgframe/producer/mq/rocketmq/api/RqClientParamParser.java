/*
 * Loads the RocketMQ client parameter file from the class path once, when the class is
 * initialized, into a two-level map of section tag name to parameter tag name to trimmed text. A
 * missing file leaves the map empty without a message. A failure to read or parse is logged rather
 * than thrown, so class initialization does not fail because of the file.
 */
package com.ai.aif.msgframe.producer.mq.rocketmq.api;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.ai.aif.msgframe.common.util.Constants;

/**
 * 读取 rocketmqConfig.xml：根元素下每个元素为一段（如 HALFPRODUCER），段内每个元素为一个客户端参数
 */
public class RqClientParamParser {
    private static final Logger log = LoggerFactory.getLogger(RqClientParamParser.class);

    /**
     * Filled only by the static block. A repeated section tag replaces the earlier section, and a
     * repeated parameter tag within one section keeps its last value.
     */
    public static final Map<String, HashMap<String, String>> allParamMap = new HashMap<String, HashMap<String, String>>();

    static {
        try {
            InputStream is = RqClientParamParser.class.getClassLoader().getResourceAsStream(Constants.ROCKETMQ_CONFIG_FILE);
            if (is != null) {
                try {
                    Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is).getDocumentElement();
                    for (Element section : children(root)) {
                        HashMap<String, String> params = new HashMap<String, String>();
                        for (Element param : children(section)) {
                            params.put(param.getTagName(), param.getTextContent().trim());
                        }
                        allParamMap.put(section.getTagName(), params);
                    }
                } finally {
                    // Closed in finally so the stream is released even when parsing fails.
                    is.close();
                }
            }
        } catch (Exception e) {
            log.error("加载" + Constants.ROCKETMQ_CONFIG_FILE + "失败", e);
        }
    }

    /**
     * Returns only the element children, skipping the text and comment nodes that the DOM keeps
     * between tags.
     */
    private static java.util.List<Element> children(Element parent) {
        java.util.List<Element> list = new java.util.ArrayList<Element>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
                list.add((Element) nodes.item(i));
            }
        }
        return list;
    }
}
