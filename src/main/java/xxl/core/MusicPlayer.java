/*
 * Plays looping MIDI tracks through one static Player shared by every instance, at a volume level
 * from 0 to 5. applyState clamps the level, stops playback at 0 and otherwise opens the track for
 * the canvas state if nothing plays; play closes the current player before opening a track, and
 * applyVolume turns the level into a device volume.
 */
package xxl.core;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import xxl.Main;
import app.game.screen.GameCanvas;

public final class MusicPlayer
{
    private Main game = null;
    private static Player player;   
    private boolean active = true;

    public int volume = 3;
    public byte track = 0;

    public MusicPlayer(Main main) {
        game = main;
    }

    public final void applyState()
    {
        // A level of 0 or below marks the player inactive, so play does nothing until applyState
        // runs with a higher volume.
        if (volume <= 0) {
            volume = 0;
            active = false;
            closePlayer();
            
            return;
        }
        else
        {
            active = true;
        }
        
        if (volume >= 5)
        {
            volume = 5;
        }
        
        if (player == null && game.canvas instanceof GameCanvas) {
            // we need to open and play the track
            play(((GameCanvas) game.canvas).getState());
        }
        
        // nothing to do if player instance is null
        if (player == null)
        {
            return;
        }
        
        applyVolume();
    }   
    
    private void applyVolume()
    {
        VolumeControl vc;
        
        // A track that failed to load leaves no player to set.
        if (player == null) {
            return;
        }
        
        if ((vc = (VolumeControl) player.
                getControl("VolumeControl")) != null) {
            // Each step is 20 on the 0-100 scale, so level 3 sets 60; without a VolumeControl the
            // level is left as is.
            switch (volume) {
                case 0: {
                    closePlayer();

                    return;
                }
                case 1: {
                    vc.setLevel(20);
                    break;
                }
                case 2: {
                    vc.setLevel(40);
                    break;
                }
                case 3: {
                    vc.setLevel(60);
                    break;
                }
                case 4: {
                    vc.setLevel(80);
                    break;
                }
                case 5: {
                    vc.setLevel(100);
                    break;
                }
            }
        }
    }

    public final void play(int action)
    {
        closePlayer();

        if (!active) {
            return;
        }

        // Actions 1 and 100 both reset to track 0, and 101 reopens the current track, so track 3
        // loads /3.mid; any other action leaves nothing playing.
        switch (action) {
            case 1: {
                track = 0;
                openPlayer("/0.mid");
                startPlayer();
                applyVolume();
                break;
            }
            case 100:
            {
                track = 0;
                openPlayer("/0.mid");
                startPlayer();
                applyVolume();
                break;
            }
            case 101: {
                openPlayer("/" + track + ".mid");
                startPlayer();
                applyVolume();
                break;
            }
        }
    }

    private void openPlayer(String path) {
        closePlayer();

        // Failures are swallowed, so later steps check player for null.
        try {
            if (player == null) {
                player = Manager.createPlayer(this.getClass().getResourceAsStream(path), "audio/midi");
                player.prefetch();
                // A loop count of -1 repeats the track until it is closed.
                player.setLoopCount(-1);
            }
        } catch (Exception e) {
        }
    }

    private void startPlayer() {
        if (player != null) {
            try {
                player.start();
            } catch (Exception e) {
            }
            
            // active is set even if start threw, as long as a player exists.
            active = true;
        }
    }

    public static void closePlayer() {
        if (player != null) {
            player.close();
            player = null;
        }
    }

    public final void restart()
    {
        active = true;
        
        if (active)
        {
            // applyState clamps 100 down to 5, the loudest level; the canvas must be a GameCanvas
            // or the cast below throws.
            volume = 100;
            applyState();
            
            // Closes any track applyState just opened and reopens the one for the current state.
            play(((GameCanvas) game.canvas).getState());
        }
    }
    
    public final void mute()
    {
        active = false;
        // Does not close a playing track; the next applyState sees volume 0 and closes it.
        volume = 0;
    }

    public final boolean isActive()
    {
        return active;
    }
}
