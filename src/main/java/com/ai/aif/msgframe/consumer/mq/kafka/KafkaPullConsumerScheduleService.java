/*
 * Polls one KafkaConsumer on a background thread and passes each record to the model. start
 * creates the executor once, on the first call, and then schedules a one-shot task after
 * getPullNextDelayTimeMillis. That task subscribes the consumer to the subject name and loops
 * forever: it polls, converts each record's byte payload to a MsgFMessage and calls the model's
 * processMsg. Non-empty processors are used when set, otherwise the subclass names. A failure on
 * one record is logged and skipped.
 */
package com.ai.aif.msgframe.consumer.mq.kafka;

import com.ai.aif.msgframe.common.message.MsgFMessage;
import com.ai.aif.msgframe.common.thread.ThreadFactoryImpl;
import com.ai.aif.msgframe.common.util.MessageCovertUtil;
import com.ai.aif.msgframe.consumer.facade.IConsumerProcessor;
import com.ai.aif.msgframe.consumer.mq.AConsumerProviderModel;
import com.ai.aif.msgframe.consumer.mq.PullConsumerScheduleService;
import com.asiainfo.msgframe.Subscribes;

import java.util.Arrays;
import java.util.Iterator;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KafkaPullConsumerScheduleService extends PullConsumerScheduleService {
    private static final Logger log = LoggerFactory.getLogger(KafkaPullConsumerScheduleService.class);
    /**
     * Reached only from the scheduled task's thread, as KafkaConsumer instances must not be shared
     * across threads.
     */
    private KafkaConsumer<String,byte[]> messageConsumer;
    /**
     * Per instance, since each subscription's polling loop keeps one of its threads for good.
     */
    private ScheduledThreadPoolExecutor scheduledThreadPoolExecutor;

    /**
     * The raw consumer is stored as KafkaConsumer<String, byte[]>, so the consumer must be
     * configured to return byte-array values.
     */
    public KafkaPullConsumerScheduleService(KafkaConsumer consumer, AConsumerProviderModel model, String tags, Subscribes.Subscribe subscribe) {
        super(model, tags, subscribe);
        this.messageConsumer = consumer;
        log.info("开始创建ActiveMQPullConsumerScheduleService"+model);
    }

    public void start() {
        // Created only on the first call, so later start calls reuse this pool. Each call
        // schedules one more task, and that task holds a thread for good.
        if(null==scheduledThreadPoolExecutor){
            scheduledThreadPoolExecutor = new ScheduledThreadPoolExecutor(getPullThreadNums(),
                    new ThreadFactoryImpl("PullMsgThread-"+getSubjectName()));
        }
        // A single delayed run, not a repeating schedule, because the task itself never returns
        // unless it fails.
        scheduledThreadPoolExecutor.schedule(new Runnable() {
            public void run() {
                try {
                        // Subscribes to a list with just the subject name. In Kafka, a call to
                        // subscribe replaces any earlier subscription on this consumer.
                        messageConsumer.subscribe(Arrays.asList(getSubjectName()));
                        ConsumerRecords<String, byte[]> records;
                        MsgFMessage msg ;
                        while (true) {
                            // Waits up to 10000 ms for records. An empty batch skips the inner
                            // loop and polling starts again.
                            records = messageConsumer.poll(10000L);
                            if(null==records){
                                continue;
                            }
                            Iterator<ConsumerRecord<String, byte[]>> recordItor=records.iterator();
                            while (recordItor.hasNext()){
                                ConsumerRecord<String, byte[]> record=recordItor.next();
                              try {
                                msg= MessageCovertUtil.transKafkaMessage(record.value());
                                // Read again for every record. An empty array counts as unset, so
                                // a call such as getConsumerProcessor() returning [] falls back to
                                // getSubclass().
                                IConsumerProcessor[] processors=getConsumerProcessor();
                                if (null == processors || processors.length <= 0) {
                                    getModel().processMsg(msg, null, null, getSubclass());
                                }else{
                                    getModel().processMsg(msg, null, null, processors);
                                }
                              } catch (Exception e) {
                                // 单条记录的失败只记录，继续处理后面的记录
                                log.error("处理消息失败，失败原因" + record, e);
                              }
                            }
                        }
                } catch (Exception e) {
                    // A subscribe or poll failure ends the polling loop for good; it is only logged.
                    log.error("订阅异常",e);
                }
            }
        }, getPullNextDelayTimeMillis(), TimeUnit.MILLISECONDS);
    }
}
