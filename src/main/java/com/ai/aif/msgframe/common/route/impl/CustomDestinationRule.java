/*
 * Builds a subject's destinations from an XML rule file that lists named areas with a count for
 * each. The rules are parsed into a static map of subjects when the class loads and can be
 * replaced at runtime with reloadRule; makeDestinations turns a subject's areas into
 * DestinationInfo lists and caches them per subject until the next reload.
 */
package com.ai.aif.msgframe.common.route.impl;

import com.ai.aif.amber.core.GetFilesPathValue;
import com.ai.aif.msgframe.common.exception.MsgFrameClientException;
import com.ai.aif.msgframe.common.model.impl.ContainerModel;
import com.ai.aif.msgframe.common.model.impl.SubjectModel;
import com.ai.aif.msgframe.common.route.ADestinationRule;
import com.ai.aif.msgframe.common.util.Constants;
import com.ai.aif.msgframe.common.util.StringUtils;
import com.asiainfo.msgframe.destinationrule.Area;
import com.asiainfo.msgframe.destinationrule.DestinationRuleCfg;
import com.asiainfo.msgframe.destinationrule.DestinationRuleCfgDocument;
import com.asiainfo.msgframe.destinationrule.Subject;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CustomDestinationRule extends ADestinationRule {
    private static final Logger log = LoggerFactory.getLogger(CustomDestinationRule.class);
    // 根据XML文件存放的请求对象
    private static final ConcurrentHashMap<String, Subject> MAP = new ConcurrentHashMap();
    /**
     * Destination lists per subject name, filled by makeDestinations and emptied by reloadRule so
     * they are rebuilt from the new rules.
     */
    private static volatile ConcurrentHashMap<String, List<DestinationInfo>> DI_MAP = new ConcurrentHashMap();
    // 加载 destination_rule.xml 并放入对象map 中
    static {
        try {
            InputStream is = null;
            String configType = System.getProperty("msgframe.config.type");
            log.info(configType + "方式开始初始化配置文件destination_rule.xml。。。");
            // Source order: the amber config path when msgframe.config.type equals the amber
            // constant; otherwise the 'destination-rule' entry of ContainerModel.configMap if not
            // blank, else destination_rule.xml from the context class loader.
            if (null != configType && configType.trim().length() > 0 && Constants.CONFIG_AMBER.equals(configType)) {
                is = GetFilesPathValue.getInstance().getInputStreamConfig(System.getProperty("msgframe.destinationRule.path"), "UTF-8");
            } else {
                String ruleStr = ContainerModel.configMap.get("destination-rule");
                if (StringUtils.isNotBlank(ruleStr)) {
                    log.info("remote方式加载destination-rule配置");
                    is = new ByteArrayInputStream(ruleStr.getBytes());
                }
                if (null == is) {
                    log.info("local方式加载destination-rule配置");
                    is = Thread.currentThread().getContextClassLoader().getResourceAsStream("destination_rule.xml");
                }
            }

            if (is != null) {
                DestinationRuleCfg cfg = DestinationRuleCfgDocument.Factory.parse(is).getDestinationRuleCfg();
                for (Subject subject : cfg.getSubjectArray()) {
                    MAP.put(subject.getName(), subject);
                }
            } else {
                log.error("加载destination_rule.xml失败,无法读取destination_rule.xml配置文件，请检查当前文件是否存在。");
            }
        } catch (Exception e) {
            log.error("加载destination_rule.xml失败");
            log.error("msgframe进程启动失败，失败原因", e);
        }
    }

    /**
     * 热加载destination_rule.xml
     *
     * @param inputstream
     * @return true 加载成功 false 加载失败保持原样
     */
    public static boolean reloadRule(InputStream inputstream) throws Exception {
        try {

            // The whole file is parsed into a temporary map first, so a parse error returns false
            // and leaves the current rules in place.
            DestinationRuleCfg cfg = DestinationRuleCfgDocument.Factory.parse(inputstream).getDestinationRuleCfg();
            ConcurrentHashMap<String, Subject> mapTemp = new ConcurrentHashMap();
            for (Subject subject : cfg.getSubjectArray()) {
                mapTemp.put(subject.getName(), subject);
            }
            // 重新加载成功后 放入MAP，再去掉已不存在的主题，读取方不会看到空的MAP
            MAP.putAll(mapTemp);
            MAP.keySet().retainAll(mapTemp.keySet());
            // map重新加载后清除 队列列表
            DI_MAP.clear();
        } catch (Exception e) {
            log.error("destination_rule.xml动态更新失败", e);
            return false;
        }

        return true;
    }

    /**
     * 根据 subjectModel 系统配置和 __DESTINATION__里面的配置  生成某个特定系统的 队列列表
     *
     * @param model
     * @return
     */
    @Override
    public List<DestinationInfo> makeDestinations(SubjectModel model) throws MsgFrameClientException {
        // Check-lock-check on DI_MAP builds each subject's list once; all callers then share the
        // same list object.
        if (!DI_MAP.containsKey(model.getSubject())) {
            synchronized (DI_MAP) {
                if (!DI_MAP.containsKey(model.getSubject())) {
                    if (!MAP.containsKey(model.getSubject())) {
                        log.error("加载destination_rule.xml失败,请检查文件信息," + model.toString());
                        throw new MsgFrameClientException("destination_rule.xml中没有该主题的配置," + model.toString());
                    }
                    Subject subject = MAP.get(model.getSubject());
                    List<DestinationInfo> returnList = new ArrayList();
                    DestinationInfo di = null;
                    // Indices run from 1 to the area's number; e.g. areas north (2) and south (1)
                    // give subject_north_1, subject_north_2, subject_south_1. An area number of
                    // zero adds nothing.
                    for (Area area : subject.getAreaArray()) {
                        for (int i = 1; i <= area.getNumber(); i++) {
                            di = new DestinationInfo(model, area.getName(), i);
                            returnList.add(di);
                            log.info("创建队列,队列信息" + di);
                        }
                    }
                    DI_MAP.put(model.getSubject(), returnList);
                }
            }
        }
        return DI_MAP.get(model.getSubject());
    }

}
