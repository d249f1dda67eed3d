package com.fe.scheduler.peer;

import com.fe.Config;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * The queues of a peer, from the setting scheduler_queues: "name:threads:taskuid,taskuid,...",
 * queues separated by ";".
 */
public class QueueFactory {

	private Logger log = Logger.getLogger(QueueFactory.class);

	/**
	 * @return each task uid with the queue that runs it (a queue appears once for each of its uids)
	 */
	public Map<String, QueueAbstract> getQueue() {
		Map<String, QueueAbstract> queues = new LinkedHashMap<String, QueueAbstract>();
		String setting = Config.getString("scheduler_queues");
		if (setting == null || setting.isEmpty())
			return queues;
		for (String def : setting.split(";")) {
			String[] parts = def.trim().split(":");
			if (parts.length != 3) {
				log.error("Queue not understood, expected name:threads:taskuids, got:" + def);
				continue;
			}
			QueueAbstract queue = new QueueAbstract(parts[0].trim(), Integer.parseInt(parts[1].trim()), parts[2].trim()) {
			};
			for (String taskuid : queue.getTaskUids().split("\\s*,\\s*")) {
				queues.put(taskuid, queue);
			}
		}
		return queues;
	}
}
