/*
 * Sends trigger requests as messages instead of running them here. Each trigger name becomes one
 * message whose parameters are a copy of the shared map plus the trigger name. The three shorter
 * overloads all lead to the four-argument dispatch, which sends the whole batch in one call.
 */
package fi.valnotia.basics.spring.triggerable;

import fi.valnotia.basics.spring.messaging.MessagingService;
import fi.valnotia.basics.spring.messaging.model.MessageDetails;
import fi.valnotia.utils.string.StringUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TriggerDispatchService {
   
   public static final String MESSAGE_TYPE_ASYNC_TASK = "AsyncTask";
   
   public static final String PARAM_TRIGGER = "Trigger";
   
   public static final String PARAM_SPECIFIER = "Specifier";
   
   public static final String PARAM_MESSAGE_GROUP_ID = "MessageGroupId";
   
   private final MessagingService messagingService; 
   
   @Autowired
   public TriggerDispatchService(MessagingService messagingService) {
      this.messagingService = messagingService;
   }
   
   public void dispatch(String task, Map<String, ?> parameters) {
      dispatch(List.of(task), parameters);
   }

   public void dispatch(String messageType, String task, Map<String, ?> parameters) {
      dispatch(messageType, List.of(task), parameters);
   }

   public void dispatch(List<String> triggers, Map<String, ?> parameters) {
      dispatch(null, triggers, parameters);
   }

   public void dispatch(String messageType, List<String> triggers, Map<String, ?> parameters) {
      // One message per name, so duplicate names produce duplicate messages and an empty list
      // sends an empty batch.
      List<MessageDetails> messages = new ArrayList<>(triggers.size());
      for(String name : triggers) {
         // A fresh map per trigger keeps each message's trigger keys apart.
         Map<String, Object> params = new LinkedHashMap<>();
         if(parameters != null) {
            params.putAll(parameters);
         }
         // A caller-supplied Specifier is kept, while Trigger is always overwritten. Example:
         // parameters {Specifier: x} and triggers [a, b] give two messages with Specifier x and
         // Trigger a and b.
         params.putIfAbsent(PARAM_SPECIFIER, name);
         params.put(PARAM_TRIGGER, name);
         messages.add(MessageDetails.create("", params));
      }

      // A messageType without text, such as the null passed by the list overload, falls back to
      // AsyncTask.
      messagingService.send(StringUtils.hasText(messageType) ? messageType : MESSAGE_TYPE_ASYNC_TASK, messages);
   }

}
