package kd.isc.iscb.platform.core.dc.mq;

public interface MessageReceiver {
	void handleMessage(byte[] data);
}
