/*
 * Stand-in for SoundCipher's arb.soundcipher.SCScore, which no package registry serves. It holds
 * only the members that chromapost_sound_2 calls and hands the work to javax.sound.midi: the notes
 * go into a Sequence that a Sequencer plays at the score's tempo, to the default Synthesizer where
 * one opens and unconnected (silent, with the callbacks still on time) where none does. Each
 * callback is a meta event that reaches the listener's public handleCallbacks(int).
 */
package arb.soundcipher;

import javax.sound.midi.*;

public class SCScore {

  static final int TICKS = 96; // ticks per beat
  static final int TEMPO = 0x51, CALLBACK = 0x7F, END_OF_TRACK = 0x2F; // meta event types

  Sequence sequence;
  Track track;
  Object listener;
  Sequencer sequencer;
  Synthesizer synthesizer;

  public SCScore() {
    try {
      sequence = new Sequence(Sequence.PPQ, TICKS);
    } catch (InvalidMidiDataException e) {
      throw new IllegalStateException(e);
    }
    track = sequence.createTrack();
  }

  public void tempo(double bpm) {
    int mpq = (int) Math.round(60000000 / bpm); // microseconds per beat
    meta(TEMPO, new byte[] {(byte) (mpq >> 16), (byte) (mpq >> 8), (byte) mpq}, 0);
  }

  public void addCallbackListener(Object listener) {
    this.listener = listener;
  }

  // The notes follow one another; articulation scales how long each sounds, dynamic is its velocity.
  public void addPhrase(double startBeat, double channel, double instrument, float[] pitches,
      float[] dynamics, float[] durations, float[] articulations, float[] pans) {
    int ch = (int) channel;
    shortMessage(ShortMessage.PROGRAM_CHANGE, ch, (int) instrument, 0, startBeat);
    double beat = startBeat;
    for (int i = 0; i < pitches.length; i++) {
      shortMessage(ShortMessage.CONTROL_CHANGE, ch, 10, (int) pans[i], beat);
      if (dynamics[i] > 0) {
        shortMessage(ShortMessage.NOTE_ON, ch, (int) pitches[i], (int) dynamics[i], beat);
        shortMessage(ShortMessage.NOTE_OFF, ch, (int) pitches[i], 0,
            beat + durations[i] * articulations[i]);
      }
      beat += durations[i];
    }
  }

  public void addCallback(double beat, int id) {
    meta(CALLBACK, Integer.toString(id).getBytes(), beat);
  }

  public synchronized void play() {
    stop();
    try {
      Sequencer s = MidiSystem.getSequencer(false);
      s.open();
      try {
        synthesizer = MidiSystem.getSynthesizer();
        synthesizer.open();
        s.getTransmitter().setReceiver(synthesizer.getReceiver());
      } catch (Exception e) {
        // No synthesizer opens (no sound card): the sequencer runs unconnected.
      }
      s.addMetaEventListener(m -> reached(s, m));
      s.setSequence(sequence);
      sequencer = s;
      s.start();
    } catch (MidiUnavailableException | InvalidMidiDataException e) {
      throw new IllegalStateException(e);
    }
  }

  public synchronized void stop() {
    if (sequencer != null) {
      sequencer.close();
      sequencer = null;
    }
    if (synthesizer != null) {
      synthesizer.close();
      synthesizer = null;
    }
  }

  synchronized void reached(Sequencer s, MetaMessage m) {
    if (s != sequencer) {
      return; // stopped, or played again
    }
    if (m.getType() == CALLBACK) {
      int id = Integer.parseInt(new String(m.getData()));
      try {
        listener.getClass().getMethod("handleCallbacks", int.class).invoke(listener, id);
      } catch (ReflectiveOperationException e) {
        throw new IllegalStateException(e);
      }
    } else if (m.getType() == END_OF_TRACK) {
      stop();
    }
  }

  void meta(int type, byte[] data, double beat) {
    try {
      track.add(new MidiEvent(new MetaMessage(type, data, data.length), tick(beat)));
    } catch (InvalidMidiDataException e) {
      throw new IllegalArgumentException(e);
    }
  }

  void shortMessage(int command, int channel, int data1, int data2, double beat) {
    try {
      track.add(new MidiEvent(new ShortMessage(command, channel, data1, data2), tick(beat)));
    } catch (InvalidMidiDataException e) {
      throw new IllegalArgumentException(e);
    }
  }

  static long tick(double beat) {
    return Math.round(beat * TICKS);
  }
}
