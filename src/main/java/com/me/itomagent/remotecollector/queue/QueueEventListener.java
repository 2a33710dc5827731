package com.me.itomagent.remotecollector.queue;

public interface QueueEventListener<Object> {

    void onEnqueue(Object element);

    void onDequeue(Object element);

    void onOverflow(Object data, String fileName);
}
