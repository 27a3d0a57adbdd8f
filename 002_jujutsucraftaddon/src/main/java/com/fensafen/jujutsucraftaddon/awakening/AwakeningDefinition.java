package com.fensafen.jujutsucraftaddon.awakening;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/**
 * Contrato base para qualquer Awakening do substrato.
 */
public interface AwakeningDefinition {

	/**
	 * ID único do Awakening.
	 * Esse valor é persistido no player e vira a chave principal de roteamento.
	 */
	ResourceLocation id();

	/**
	 * Nome curto exibido para o jogador ou usado em mensagens internas.
	 */
	String displayName();

	/**
	 * ID da técnica nativa que precisa estar selecionada.
	 */
	int requiredCtId();

	/**
	 * Advancement que governa a presença desta opção no progresso do jogador.
	 */
	ResourceLocation unlockAdvancement();

	/**
	 * Duração padrão da fase principal.
	 */
	int durationTicks();

	/**
	 * Montagem inicial da fase.
	 * Aqui entram efeitos, spawn, textos de ativação, etc.
	 */
	void activate(ServerPlayer player, AwakeningContext context);

	/**
	 * Tick da fase.
	 */
	void tick(ServerPlayer player, AwakeningContext context);

	/**
	 * Encerramento da fase.
	 * O reason informa a causa do encerramento.
	 */
	void end(ServerPlayer player, AwakeningContext context, EndReason reason);
}
