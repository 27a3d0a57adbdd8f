// Stand-in for Minecraft: Tutorial, with only what the mod calls.
package net.minecraft.client.tutorial;

public class Tutorial {
	private net.minecraft.client.tutorial.TutorialSteps step = net.minecraft.client.tutorial.TutorialSteps.NONE;

	public Tutorial() {
	}

	public void m_120588_(net.minecraft.client.tutorial.TutorialSteps step) {
		this.step = step;
	}
}
