// Stand-in for the platform: marks a plug-in that listens to item clicks.
package kd.bos.form.control.events;

public interface ItemClickListener {
}
