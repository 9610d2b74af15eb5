/*
 * Holds a named command call on a widget, chained to others through next, and runs the chain
 * through AppController.
 */
package unnamed;

public final class Invocation implements Expirable {

	public BaseWidget target;
	private final String name;
	private Object[] args;
	public Invocation next;

    
	public Invocation(BaseWidget target, String name) {
		this.target = target;
		this.name = name;
	}
	
	
	public Invocation(BaseWidget target, String name, Object[] args) {
		this(target, name);
		this.args = args;
	}
    
	
	public final String getName() {
		return name;
	}
	
	
	public final Object[] getArgs() {
		return args;
	}
	
	
	public final void setArgs(Object[] args) {
		this.args = args;
	}
	

	public final boolean isExpired() {
		return invoke();
	}

	/**
	 * Runs each link from this one along next, clearing its target before executing, until a
	 * command fails, the chain ends or it loops back here. Both exits return true, so isExpired
	 * reports done once it has run.
	 */
	public final boolean invoke() {
		Invocation current = this;
		BaseWidget[] targets;

		do {
			targets = new BaseWidget[] {current.target};
			current.target = null;
			if(!AppController.getInstance().executeCommand(targets, current.name, current.args)) return true;
			current = current.next;
		} while( current != null && current != this );
		return true;
	}


}
