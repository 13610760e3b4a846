/*
 * Builds one state of an animation state machine from an XML element. Child elements become
 * StateSwitch transitions grouped by trigger, and attributes set the name, animation, sound, sound
 * delay and a bit mask of flags that the is… methods test. getTransition returns a switch whose
 * condition matches a value for a trigger. When several match, it picks one at random and avoids
 * the target chosen last time for that trigger. That last target is kept per trigger in a static
 * array, so it is shared across every state.
 */
package com.norlaren.android.advisor.states;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AnimationState {
	private static final String BINARY_PREFIX = "0b";
	private static final int FLAG_IDLESTATE = 1;
	private static final int FLAG_VIBRATE = 2;
	private static final int FLAG_SAVE_EVENT = 4;
	private static final int FLAG_OVERLAY = 8;
	private static final int FLAG_IS_EATING = 16;
	private static final int FLAG_DTAP_DISABLED = 32;
	private static final int FLAG_OVERRIDE_IDLE = 64;
	private static final int FLAG_ONCLICK = 128;
	private static final int FLAG_OVERLAY_RESHOW = 256;
	private static final int FLAG_TAP_NOTIFICATION = 512;
	private static final int FLAG_AUTO_CLICK = 1024;
	private static final int FLAG_RESTART_SOUND_ON_REPEAT = 2048;
	private static final int FLAG_NO_RETHROW = 4096;
	private static final int FLAG_EVENTS_ONLY_FROM_NOTIFICATION = 8192;

	private String name;
	private String animationName;
	private String soundPath;
	private int stateFlags;
	/**
	 * Indexed by trigger ordinal; a slot stays null when the state has no switch for that trigger.
	 */
	private List[] transitions;
	/**
	 * Scratch list that getTransition clears and refills with the matching switches on each call.
	 */
	private List<StateSwitch> transitionsCache = new ArrayList<StateSwitch>();
	private float soundDelay = 0;
	/**
	 * One shared Random, also handed out by getRandom, so other callers draw from the same
	 * sequence.
	 */
	private static Random random = new Random();
	/**
	 * Last target chosen for each trigger ordinal; being static, it carries over from one state to
	 * the next.
	 */
	private static String[] prevStates = new String[StateSwitchTrigger.valuesCount];

	public AnimationState(Element state) {
		transitions = new List[StateSwitchTrigger.valuesCount];

		this.name = state.getAttribute("name");
		NodeList switches = state.getChildNodes();
		for (int i = 0; i < switches.getLength(); i++) {
			// Text and comment nodes between switch elements are skipped, so only elements become
			// transitions.
			if (switches.item(i).getNodeType() != Node.ELEMENT_NODE)  continue;

			Element switchElement = (Element) switches.item(i);
			StateSwitch ss = new StateSwitch(switchElement);
			StateSwitchTrigger trigger = ss.getTrigger();
			if (transitions[trigger.ordinal()] == null) {
				transitions[trigger.ordinal()] = new ArrayList<StateSwitch>();
			}

			transitions[trigger.ordinal()].add(ss);
		}

		if (state.hasAttribute("sound")) this.soundPath = state.getAttribute("sound");
		if (state.hasAttribute("sound_delay")) this.soundDelay = Float.parseFloat(state.getAttribute("sound_delay"));
		if (state.hasAttribute("flags")) this.stateFlags = parseFlags(state.getAttribute("flags"));
		// Without an anim attribute, the animation takes the state's own name.
		this.animationName = state.hasAttribute("anim") ? state.getAttribute("anim") : name;
	}

	/**
	 * "0b101" is read in base 2 as 5, while "5" is read as decimal 5; any other text throws
	 * NumberFormatException out of the constructor.
	 */
	private int parseFlags(String flagString) {
		if (flagString.startsWith(BINARY_PREFIX)) {
			return Integer.parseInt(flagString.substring(BINARY_PREFIX.length()), 2);
		}

		return Integer.parseInt(flagString);
	}

	/**
	 * True whenever the trigger has any switch, whether or not its condition would match.
	 */
	public boolean haveTransition(StateSwitchTrigger trigger) {
		return (transitions[trigger.ordinal()] != null);
	}

	public boolean haveTransition(StateSwitchTrigger trigger, int value) {
		List<StateSwitch> switches = transitions[trigger.ordinal()];
		if (switches == null || switches.size() == 0)
			return false;

		for (int i = 0; i < switches.size(); i++) {
			if (StateSwitchCondition.compare(value, switches.get(i).getCondition()))
				return true;
		}

		return false;
	}

	public StateSwitch getTransition(StateSwitchTrigger trigger, int val) {
		List<StateSwitch> switches = transitions[trigger.ordinal()];
		if (switches == null)  return null;
		int i;
		int trIdx = trigger.ordinal();

		// With a single switch there is no random draw: it is returned only if its condition
		// matches, and its target is recorded.
		if (switches.size() == 1) {
			if (!StateSwitchCondition.compare(val, switches.get(0).getCondition()))
				return null;

			prevStates[trIdx] = switches.get(0).getTargetState();
			return switches.get(0);
		}

		transitionsCache.clear();
		for (i = 0; i < switches.size(); i++) {
			StateSwitch ss = switches.get(i);
			if (StateSwitchCondition.compare(val, ss.getCondition()))
				transitionsCache.add(ss);
		}

		if (transitionsCache.size() == 0)
			return null;

		if (transitionsCache.size() == 1) {
			prevStates[trIdx] = transitionsCache.get(0).getTargetState();
			return transitionsCache.get(0);
		}

		// Pick a random transition that differs from the previously chosen target, if any does
		boolean haveOther = false;
		for (StateSwitch ss : transitionsCache)
			haveOther |= !ss.getTargetState().equals(prevStates[trIdx]);
		do {
			i = random.nextInt(transitionsCache.size());
		} while (haveOther && transitionsCache.get(i).getTargetState().equals(prevStates[trIdx]));

		prevStates[trIdx] = transitionsCache.get(i).getTargetState();
		return transitionsCache.get(i);
	}

	/**
	 * Each flag is one bit: flags "0b10001" (17) make isIdle and isEating true and all the others
	 * false.
	 */
	public boolean isIdle() {
		return (stateFlags & FLAG_IDLESTATE) != 0;
	}

	public boolean isVibrate() {
		return (stateFlags & FLAG_VIBRATE) != 0;
	}

	public boolean isSaveEvent() {
		return (stateFlags & FLAG_SAVE_EVENT) != 0;
	}

	public boolean isDoOverlay() {
		return (stateFlags & FLAG_OVERLAY) != 0;
	}

	public boolean isEating() {
		return (stateFlags & FLAG_IS_EATING) != 0;
	}

	public boolean isDoubleTapDisabled() {
		return (stateFlags & FLAG_DTAP_DISABLED) != 0;
	}

	public boolean isOverrideIdleTransition() {
		return (stateFlags & FLAG_OVERRIDE_IDLE) != 0;
	}

	public boolean isOnClick() {
		return (stateFlags & FLAG_ONCLICK) != 0;
	}

	public boolean isReshowOverlay() {
		return (stateFlags & FLAG_OVERLAY_RESHOW) != 0;
	}

	public boolean isTapNotification() {
		return (stateFlags & FLAG_TAP_NOTIFICATION) != 0;
	}

	public boolean isAutoClick() {
		return (stateFlags & FLAG_AUTO_CLICK) != 0;
	}

	public boolean isRestartSound() {
		return (stateFlags & FLAG_RESTART_SOUND_ON_REPEAT) != 0;
	}

	public boolean isNoRethrow() {
		return (stateFlags & FLAG_NO_RETHROW) != 0;
	}

	public boolean isEventsOnlyFromNotification() {
		return (stateFlags & FLAG_EVENTS_ONLY_FROM_NOTIFICATION) != 0;
	}

	public static Random getRandom() {
		return random;
	}

	public String getName() {
		return name;
	}

	public String getAnimationName() {
		return animationName;
	}

	public String getSoundPath() {
		return soundPath;
	}

	public float getSoundDelay() {
		return soundDelay;
	}

	public void setSoundPath(String soundPath) {
		this.soundPath = soundPath;
	}

}
