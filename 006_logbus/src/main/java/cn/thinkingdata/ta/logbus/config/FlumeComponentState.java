/*
 * Names the stages a Flume component goes through from running to fully stopped. Each constant's
 * value equals its name, and desc holds a Chinese label.
 */
package cn.thinkingdata.ta.logbus.config;

/**
 * flume组件状态
 */
public enum FlumeComponentState {
	
	RUNNING("RUNNING", "启动"),
	
	GOINGTOSTOP("GOINGTOSTOP", "将要停止，开始做停止前准备"),
	
	READYTOSTOP("READYTOSTOP", "做好停止准备，可以停止"),
	
	STOPOVER("STOPOVER", "停止完毕");
	
	private String value;
	private String desc;
	
	public String getValue() {
		return value;
	}
	public void setValue(String value) {
		this.value = value;
	}
	public String getDesc() {
		return desc;
	}
	public void setDesc(String desc) {
		this.desc = desc; 
	}
	
	FlumeComponentState(String value, String desc) {
		this.value = value;
		this.desc = desc;
	}
	
}
