/**
 * Keeps a fixed ring of slot indices linked both ways through the parallel next and prev arrays.
 * The constructor links each slot to its neighbours and wraps at the ends. head, tail and count
 * all start at 0. getNext returns a slot's successor after a bounds check.
 */
public final class RingList {
   public short head;
   public short tail;
   public short count;
   public short size;
   public short[] next;
   public short[] prev;

   // Builds a circular doubly linked list over the slot indices 0..capacity-1.
   public RingList(short capacity) {
      this.size = capacity;
      this.next = new short[capacity];
      this.prev = new short[capacity];
      this.head = 0;
      this.tail = 0;
      this.count = 0;
      this.next[0] = 1;
      // For capacity 4 this gives next = {1,2,3,0} and prev = {3,0,1,2}. A capacity of 0 fails at
      // next[0].
      this.prev[0] = (short)(this.size - 1);
      this.next[this.size - 1] = 0;
      this.prev[this.size - 1] = (short)(this.size - 2);

      for(int i = 1; i < this.size - 1; ++i) {
         this.next[i] = (short)(i + 1);
         this.prev[i] = (short)(i - 1);
      }

   }

   // Returns -1 for an index outside the list.
   public final short getNext(int index) {
      // With size 4, getNext(3) returns 0 and getNext(4) returns -1.
      if(index >= this.size || index < 0) {
         String message = new String();
         message = (new StringBuffer()).append(message).append("\u7d22\u5f15\u8d8a\u754c ").append(index).append("/").append(this.size).toString();
         return -1;
      }

      return this.next[index];
   }
}
