package com.fensafen.jujutsucraftaddon.awakening;

import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

import net.minecraft.server.level.ServerPlayer;

/**
 * Contexto compartilhado entre Awakenings.
 */
public class AwakeningContext {
    /**
     * Jogador que ativou ou ativa o Awakening.
     */
    private final ServerPlayer player;

    /**
     * Variáveis persistentes do jogador já carregadas no servidor.
     */
    private final JujutsucraftaddonModVariables.PlayerVariables vars;

    /**
     * Subárvore relevante do Awakening, para leitura/escrita mais curta.
     */
    private final JujutsucraftaddonModVariables.AwakeningData data;

    /**
     * Tick atual de gameplay.
     */
    private final long now;

    /**
     * data is read from vars.awakening once, here, so it stays the object seen at construction
     * even if vars.awakening is later replaced. now is fixed for the context's lifetime; the
     * executor builds a new context on each call so that every call sees the current tick.
     */
    public AwakeningContext(ServerPlayer player, JujutsucraftaddonModVariables.PlayerVariables vars, long now) {
        this.player = player;
        this.vars = vars;
        this.data = vars.awakening;
        this.now = now;
    }

    /**
     * Atalho para o jogador principal do contexto.
     */
    public ServerPlayer player() {
        return player;
    }

    /**
     * Atalho para o estado global das variáveis do jogador.
     */
    public JujutsucraftaddonModVariables.PlayerVariables vars() {
        return vars;
    }

    /**
     * Atalho para o bloco específico do Awakening.
     */
    public JujutsucraftaddonModVariables.AwakeningData data() {
        return data;
    }

    /**
     * Tick atual informado pelo executor.
     */
    public long now() {
        return now;
    }
}
